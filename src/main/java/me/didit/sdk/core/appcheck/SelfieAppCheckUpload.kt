/*
 * Holds a selfie upload's token, image, optional front image, two videos and integrity string, all
 * digested for a "selfie" challenge.
 */
package me.didit.sdk.core.appcheck

/** Selfie upload model. */
class SelfieAppCheckUpload(
    override val sessionToken: String,
    val image: ByteArray,
    val frontImage: ByteArray?,
    val video0: ByteArray?,
    val video1: ByteArray?,
    val captureIntegrity: String?,
) : AppCheckUpload {

    override val challengePurpose: String get() = "selfie"

    /**
     * Null optional parts go to AppCheckDigest unchanged.
     */
    override fun digest(challenge: String): String =
        AppCheckDigest.computeSelfie(
            challenge, sessionToken, image, frontImage, video0, video1, captureIntegrity,
        )
}
