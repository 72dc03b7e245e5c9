package me.didit.sdk.features.signature

/** What a failed code check means for the user. */
internal sealed interface SignatureCodeError {
    /**
     * A null attemptsLeft carries no remaining count.
     */
    data class Invalid(val attemptsLeft: Int?) : SignatureCodeError
    data object Expired : SignatureCodeError
    data object CheckUnavailable : SignatureCodeError
}
