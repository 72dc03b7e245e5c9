package me.didit.sdk.features.face.flow

import java.io.File

import me.didit.sdk.features.face.detection.FacePoseReading

/**
 * An empty segments list only triggers the no_video log, and the capture still runs the gate.
 */
internal class CapturedFace<Facts>(
    val isAuto: Boolean,
    /** The face crop result for this capture, or null when none was made. */
    val faceCrop: FaceCropResult?,
    /** Pose of the face in this still, or null when none was read. */
    val pose: FacePoseReading?,
    val jpeg: ByteArray,
    val segments: List<File>,
    /** The capture's telemetry bag, handed back untouched to the effects. */
    val facts: Facts,
)
