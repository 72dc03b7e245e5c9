/*
 * Combines an OCR capture's image, up to two optional video clips and its capture flags with the
 * session token, and hashes them with a server challenge into the upload's App Check digest.
 */
package me.didit.sdk.core.appcheck

/**
 * App Check upload descriptor for an OCR capture.
 */
internal class OcrAppCheckUpload(
    override val sessionToken: String,
    val image: ByteArray,
    val video0: ByteArray?,
    val video1: ByteArray?,
    val captureMethod: String,
    val videoRecordingUnavailable: Boolean,
    val captureIntegrity: String? = null,
) : AppCheckUpload {

    override val challengePurpose: String = "capture"

    /**
     * Passes the challenge and every field to AppCheckDigest.compute, including null videos and
     * the default null captureIntegrity.
     */
    override fun digest(challenge: String): String = AppCheckDigest.compute(
        challenge = challenge,
        sessionToken = sessionToken,
        image = image,
        video0 = video0,
        video1 = video1,
        captureMethod = captureMethod,
        videoRecordingUnavailable = videoRecordingUnavailable,
        captureIntegrity = captureIntegrity,
    )
}
