package me.didit.sdk

/**
 * The session reported back to the host with a [VerificationResult].
 *
 * @param sessionId The session's id.
 * @param status The session's verification status.
 */
data class SessionData(
    val sessionId: String,
    val status: VerificationStatus,
)
