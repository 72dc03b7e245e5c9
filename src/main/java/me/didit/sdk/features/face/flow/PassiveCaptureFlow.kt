package me.didit.sdk.features.face.flow

/**
 * One passive gate, end to end: a still has been produced; decide whether
 * it goes upstream or gets retaken.
 *
 *   1. segments empty → `no_video` log
 *   2. faceCrop = no_face → no_face event, retake
 *   3. pose asks for a retake → record it, retake
 *   4. quality asks for a retake → record it, retake
 *   5. else submit and upload
 */
internal class PassiveCaptureFlow<Facts>(
    private val retakes: CaptureRetakes,
    private val effects: CaptureEffects<Facts>,
    private val now: () -> Long = System::currentTimeMillis,
) {
    suspend fun onCaptured(capture: CapturedFace<Facts>): CaptureOutcome {
        // This is only logged, and a capture without video still runs the rest of the gate.
        if (capture.segments.isEmpty()) effects.logNoVideo(capture)
        if (capture.faceCrop == FaceCropResult.NO_FACE) {
            effects.sendNoFaceEvent(capture, retakes)
            return retake(RetakeReason.NO_FACE)
        }
        // Without a pose reading there is no pose check, and the size passed is the retakes used
        // so far.
        val pose = capture.pose?.decide(retakes.pose.size)
        if (pose?.action == CaptureAction.RETAKE) {
            retakes.recordPose(pose, now())
            return retake(RetakeReason.POSE)
        }
        // Scoring happens only after pose passes, so a pose retake skips it.
        val reading = effects.scoreQuality(capture.jpeg)
        val quality = reading?.let {
            CaptureCheck(
                reading = it.reading,
                flagged = it.flagged,
                retakes = retakes.quality.size,
                maxRetakes = MAX_QUALITY_RETAKES,
            )
        }
        // Only RETAKE verdicts are recorded, and UPLOAD_AT_LIMIT verdicts go to submit instead.
        if (quality?.action == CaptureAction.RETAKE) {
            retakes.recordQuality(quality, now())
            return retake(RetakeReason.QUALITY)
        }
        effects.submit(capture, pose, quality, retakes)
        return CaptureOutcome.Upload(pose, quality)
    }

    private fun retake(reason: RetakeReason): CaptureOutcome {
        effects.retake(reason)
        return CaptureOutcome.Retake(reason)
    }
}
