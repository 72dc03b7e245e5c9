package me.didit.sdk.features.idmethods

/**
 * A wallet step that did not start, finish or verify.
 */
enum class WalletFailure {
    /** The user stepped away from the wallet application. */
    CANCELLED,

    /** The wallet session expired before it was verified. */
    EXPIRED,

    /** The wallet could not be confirmed, or the result is missing or unknown. */
    FAILED,

    /** The wallet verification could not start. */
    NOT_STARTED;

    companion object {
        /**
         * Maps the wallet [outcome] to its failure; anything other than a cancellation or a
         * timeout maps to [FAILED].
         */
        fun of(outcome: WalletOutcome): WalletFailure = when (outcome) {
            // PENDING and VERIFIED are not matched here, so they also become FAILED.
            WalletOutcome.CANCELLED -> CANCELLED
            // A poll timeout is reported to the user as an expired session.
            WalletOutcome.TIMEOUT -> EXPIRED
            else -> FAILED
        }
    }
}
