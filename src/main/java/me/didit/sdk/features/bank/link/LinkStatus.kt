package me.didit.sdk.features.bank.link

/**
 * Normalized session status. A value outside this set normalizes to [UNKNOWN].
 */
 enum class LinkStatus(val wire: String) {
    OPENED("opened"),
    CONNECTING("connecting"),
    COMPLETED("completed"),
    CANCELLED("cancelled"),
    EXPIRED("expired"),
    FAILED("failed"),

    /** Fallback for unrecognized wire values. */
    UNKNOWN("unknown");

    /**
     * UNKNOWN counts as final: anything other than OPENED or CONNECTING is terminal.
     */
    val isFinal: Boolean get() = this != OPENED && this != CONNECTING

    companion object {
        /**
         * Exact, case-sensitive match; null matches no entry and falls back to UNKNOWN.
         */
        fun of(value: String?): LinkStatus = entries.firstOrNull { it.wire == value } ?: UNKNOWN
    }
}
