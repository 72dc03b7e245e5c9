package me.didit.sdk.features.idmethods

/** Server-directed next step; anything unrecognised falls back to the document flow. */
enum class LookupNextAction {
    COMPLETE, RETRY, FALLBACK_TO_DOCUMENT, DECLINE;

    companion object {
        /**
         * Matching is exact and case-sensitive, so null, "Complete" or any new value gives
         * FALLBACK_TO_DOCUMENT.
         */
        fun from(value: String?): LookupNextAction = when (value) {
            "complete" -> COMPLETE
            "retry" -> RETRY
            "decline" -> DECLINE
            else -> FALLBACK_TO_DOCUMENT
        }
    }
}
