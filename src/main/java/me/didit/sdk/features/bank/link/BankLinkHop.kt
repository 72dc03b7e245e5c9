package me.didit.sdk.features.bank.link

// An in-progress bank-link hop. Stale after 24h.
data class BankLinkHop(
    val linkRef: String,
    val session: String,
    val step: String,
    val startedAt: Long,
    /** Whether consent was shown for this attempt. */
    val consentShown: Boolean = false,
    /** The contract version for this attempt, or null when none is known. */
    val contractVersion: Int? = null,
) {
    /**
     * Exactly 24h old is not yet stale; a future startedAt never is.
     */
    fun isStale(now: Long): Boolean = now - startedAt > MAX_AGE_MS

    companion object {
        /**
         * The Long literal keeps 86,400,000 ms in Long arithmetic.
         */
        const val MAX_AGE_MS = 24 * 60 * 60 * 1000L
    }
}
