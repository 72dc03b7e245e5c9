package me.didit.sdk.features.idmethods

/**
 * Step to take next for a wallet verification. Any unknown or missing value maps to
 * [FALLBACK_TO_DOCUMENT].
 */
enum class WalletNextAction {
    /** Call the status endpoint again shortly. */
    WAIT,

    /** The session is decided, read the result. */
    COMPLETE,

    /** Start a document scan instead of the wallet route. */
    FALLBACK_TO_DOCUMENT,

    /** The flow ended without a verified identity. */
    DECLINE,

    /** A new attempt may be started. */
    RETRY;

    companion object {
        /**
         * Matching is exact and case-sensitive. Null, "WAIT" or any new server value becomes
         * FALLBACK_TO_DOCUMENT, so an unrecognised action leads to a document scan and never to
         * WAIT.
         */
        fun from(value: String?): WalletNextAction = when (value) {
            "wait" -> WAIT
            "complete" -> COMPLETE
            "retry" -> RETRY
            "decline" -> DECLINE
            else -> FALLBACK_TO_DOCUMENT
        }
    }
}
