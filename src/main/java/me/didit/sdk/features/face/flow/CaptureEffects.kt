package me.didit.sdk.features.face.flow

/**
 * Everything a gate does besides decide: scoring, the event log, the
 * `no_face` event, submitting. [Facts] is the capture's telemetry bag.
 */
internal interface CaptureEffects<Facts> {
    /** Grade the latest still; null when no reading is available. */
    suspend fun scoreQuality(jpeg: ByteArray): QualityReading?

    /** `no_video` — fired for a capture that carries no segments. */
    fun logNoVideo(capture: CapturedFace<Facts>)

    /** Sends the `no_face` event for a capture without a face. */
    fun sendNoFaceEvent(
        capture: CapturedFace<Facts>,
        retakes: CaptureRetakes,
    )

    /** Ship the accepted capture along with both verdicts and the retake record. */
    suspend fun submit(
        capture: CapturedFace<Facts>,
        pose: CaptureCheck?,
        quality: CaptureCheck?,
        retakes: CaptureRetakes,
    )

    /** Play the retake cue for [reason]. */
    fun retake(reason: RetakeReason)
}
