package me.didit.sdk.features.face.flow

/**
 * What a photo did at the gate. The string values end up in the retake
 * entries' details.
 */
internal enum class CaptureAction(val value: String) {
    UPLOAD("upload"),
    RETAKE("retake"),
    /**
     * A flagged still that uploads because the retake limit was reached.
     */
    UPLOAD_AT_LIMIT("upload_at_limit"),
}
