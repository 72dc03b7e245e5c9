package me.didit.sdk.features.face.quality

/** A square crop window: top-left corner ([left], [top]) and [side] length in pixels. */
internal data class Window(val left: Int, val top: Int, val side: Int)
