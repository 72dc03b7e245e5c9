package me.didit.sdk

/** Why a verification flow ended with [VerificationResult.Failed]. */
sealed class VerificationError(open val message: String) {
    /** [DiditSdk.initialize] was not called, or the SDK state was lost (e.g. process death). */
    data object NotInitialized : VerificationError("SDK not initialized")

    /** The session token is no longer valid. */
    data object SessionExpired : VerificationError("Session expired")

    /** The backend could not be reached. */
    data object NetworkError : VerificationError("Network error")

    /** The user has no verification attempts left. */
    data object RetryBlocked : VerificationError("Maximum verification attempts reached")

    /** Any other failure, described by [message]. */
    data class Unknown(override val message: String) : VerificationError(message)
}
