package me.didit.sdk.features.face.detection

/** Head pose as yaw, pitch and roll. */
internal data class FacePose(
    val yaw: Double,
    val pitch: Double,
    val roll: Double,
)
