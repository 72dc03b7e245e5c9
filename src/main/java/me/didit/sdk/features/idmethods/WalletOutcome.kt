package me.didit.sdk.features.idmethods

/**
 * Wallet-specific outcome of a poll.
 */
enum class WalletOutcome {
    /** Not decided yet; keep polling. */
    PENDING,
    VERIFIED,
    CANCELLED,

    /** The user did not finish in time. */
    TIMEOUT,

    /** Anything unknown or missing. */
    FAILED;

    companion object {
        /**
         * Exact, case-sensitive match. Null, "canceled" or "VERIFIED" all become FAILED and never
         * PENDING.
         */
        fun from(value: String?): WalletOutcome = when (value) {
            "pending" -> PENDING
            "verified" -> VERIFIED
            "cancelled" -> CANCELLED
            "timeout" -> TIMEOUT
            else -> FAILED
        }
    }
}
