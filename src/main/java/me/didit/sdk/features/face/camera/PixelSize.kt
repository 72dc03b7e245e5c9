package me.didit.sdk.features.face.camera

/** A width and height in pixels. */
internal data class PixelSize(val width: Int, val height: Int)
