/*
 * Bundles a still bitmap, its JPEG bytes, size, CanvasCrop and an isChromeEncoded flag.
 */
package me.didit.sdk.features.face.camera

import android.graphics.Bitmap

internal class CanvasStill(
    val bitmap: Bitmap,
    val jpeg: ByteArray,
    val width: Int,
    val height: Int,
    val crop: CanvasCrop,
    val isChromeEncoded: Boolean,
)
