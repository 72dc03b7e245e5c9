package me.didit.sdk.features.face.detection

/** A detected facial landmark. */
internal data class FaceKeypoint(
    val x: Float,
    val y: Float,
    val label: String,
)
