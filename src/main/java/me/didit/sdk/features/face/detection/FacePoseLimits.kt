package me.didit.sdk.features.face.detection

/** Acceptable yaw / pitch / roll bounds for a capture. */
internal data class FacePoseLimits(
    val yaw: Double,
    val pitchUp: Double,
    val pitchDown: Double,
    val roll: Double,
)
