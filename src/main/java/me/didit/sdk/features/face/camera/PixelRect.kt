package me.didit.sdk.features.face.camera

/** A pixel rectangle: top-left corner ([x], [y]) and size. */
internal data class PixelRect(val x: Int, val y: Int, val width: Int, val height: Int)
