package me.didit.sdk.features.face.detection

import me.didit.sdk.features.face.flow.CaptureCheck

/** Flat head-pose reading. */
internal data class FacePoseReading(
    val yaw: Double?,
    val pitch: Double?,
    val roll: Double?,
    val flagged: Boolean,
    val source: FacePoseSource,
) {
    /**
     * linkedMapOf keeps the key order yaw, pitch, roll, flagged, source, and null angles stay as
     * null entries instead of being dropped.
     */
    fun toReading(): Map<String, Any?> = linkedMapOf(
        "yaw" to yaw,
        "pitch" to pitch,
        "roll" to roll,
        "flagged" to flagged,
        "source" to source.value,
    )

    /** Wraps this reading as a capture check with the given retake count. */
    fun decide(retakes: Int): CaptureCheck =
        CaptureCheck(
            toReading(),
            flagged,
            retakes,
            2,
        )
}
