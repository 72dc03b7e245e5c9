package me.didit.sdk.features.face.detection

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/** Head-pose bounds of a capture, in degrees; pitch is positive with the chin down. */
private val CAPTURE_POSE_LIMITS = FacePoseLimits(yaw = 20.0, pitchUp = 20.0, pitchDown = 20.0, roll = 15.0)

/**
 * The pose reading of a captured face: the model's [pose] when there is one, else yaw and roll
 * from the detector [keypoints] (pitch unknown). Flagged when an angle is outside the limits.
 */
internal fun facePoseReading(
    keypoints: List<FaceKeypoint>,
    width: Int,
    height: Int,
    pose: FacePose?,
): FacePoseReading {
    if (pose != null) {
        return FacePoseReading(pose.yaw, pose.pitch, pose.roll, !isWithinLimits(pose.yaw, pose.pitch, pose.roll), FacePoseSource.MODEL)
    }
    val angles = keypointAngles(keypoints, width.toDouble(), height.toDouble())
    return FacePoseReading(
        yaw = angles?.first,
        pitch = null,
        roll = angles?.second,
        flagged = angles != null && !isWithinLimits(angles.first, null, angles.second),
        source = FacePoseSource.KEYPOINTS,
    )
}

/**
 * Whether the face looks at the camera, judged from its detector [keypoints] (fractions of a
 * [frameWidth] x [frameHeight] frame). Without usable keypoints the face counts as frontal.
 */
internal fun isFacePoseFrontal(keypoints: List<FaceKeypoint>, frameWidth: Double, frameHeight: Double): Boolean {
    val (yaw, roll) = keypointAngles(keypoints, frameWidth, frameHeight) ?: return true
    return isWithinLimits(yaw, null, roll)
}

private fun isWithinLimits(yaw: Double, pitch: Double?, roll: Double): Boolean =
    abs(yaw) <= CAPTURE_POSE_LIMITS.yaw && abs(roll) <= CAPTURE_POSE_LIMITS.roll &&
        (pitch == null || pitch in -CAPTURE_POSE_LIMITS.pitchUp..CAPTURE_POSE_LIMITS.pitchDown)

/**
 * Yaw and roll in degrees from the eye and ear keypoints and the nose tip, or null when any is
 * missing. The head is taken as a cylinder: the ear tragions sit at ±r·cos(yaw) from its axis and
 * the nose tip at r·sin(yaw), measured along the ear line. Roll is the tilt of the eye line.
 */
private fun keypointAngles(keypoints: List<FaceKeypoint>, frameWidth: Double, frameHeight: Double): Pair<Double, Double>? {
    // Keypoints are fractions of the frame; scaling them to pixels gives both axes one unit.
    fun at(label: String) = keypoints.firstOrNull { it.label == label }?.let { it.x * frameWidth to it.y * frameHeight }
    val rightEye = at("right_eye") ?: return null
    val leftEye = at("left_eye") ?: return null
    val nose = at("nose_tip") ?: return null
    val rightEar = at("right_ear_tragion") ?: return null
    val leftEar = at("left_ear_tragion") ?: return null
    val eyeX = leftEye.first - rightEye.first
    val eyeY = leftEye.second - rightEye.second
    val earX = leftEar.first - rightEar.first
    val earY = leftEar.second - rightEar.second
    val earSpan = hypot(earX, earY)
    if (earSpan == 0.0 || (eyeX == 0.0 && eyeY == 0.0)) return null
    // A mirrored frame puts the eyes the other way round; the tilt is the same either way.
    val flip = if (eyeX < 0) -1.0 else 1.0
    val roll = Math.toDegrees(atan2(eyeY * flip, eyeX * flip))
    val noseOffset = ((nose.first - (leftEar.first + rightEar.first) / 2) * earX +
        (nose.second - (leftEar.second + rightEar.second) / 2) * earY) / earSpan
    val yaw = Math.toDegrees(atan2(noseOffset, earSpan / 2))
    return yaw to roll
}
