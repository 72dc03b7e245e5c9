package me.didit.sdk.features.face.flow

/** What the incoming capture means to the session. */
internal sealed interface CaptureOutcome {
    /** The gate asks for another shot. */
    data class Retake(val reason: RetakeReason) : CaptureOutcome

    /**
     * The capture goes upstream. The verdicts ride along for telemetry.
     */
    data class Upload(
        val pose: CaptureCheck?,
        val quality: CaptureCheck?,
    ) : CaptureOutcome
}
