/*
 * Immutable box described by its origin point plus its width and height.
 */
package me.didit.sdk.autodetection.tinydetect

data class TinyBoundingBox(
    val originX: Float,
    val originY: Float,
    val width: Float,
    val height: Float,
)
