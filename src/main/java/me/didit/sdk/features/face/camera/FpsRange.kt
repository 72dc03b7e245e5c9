package me.didit.sdk.features.face.camera

/** A camera frame-rate range, [lower] to [upper] fps. */
internal data class FpsRange(val lower: Int, val upper: Int)
