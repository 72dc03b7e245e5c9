package me.didit.sdk.autodetection.tinydetect

/**
 * One detection keypoint, in the same coordinates as the detector reports it.
 */
data class TinyKeypoint(
    val x: Float,
    val y: Float,
)
