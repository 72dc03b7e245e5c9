/*
 * Bundles an integer frame size, an affine Projection and a list of float output arrays.
 */
package me.didit.sdk.autodetection.tinydetect

internal class TinyFrame(
    val width: Int,
    val height: Int,
    val projection: Projection,
    val outputs: List<FloatArray>,
)
