/*
 * Turns a session's status word and error code into one ending, then folds the endings into fewer
 * exit reasons. `of` checks the status before the code; otherwise it matches the code, and for
 * link_ended it goes back to the status. Codes not listed, null included, end as FAILED.
 */
package me.didit.sdk.features.bank.link

/**
 * A terminal state of the link. [of] resolves the ending from the session status
 * and error code; [getExitReason] maps every ending to the exit delegate reason.
 */
internal enum class BankLinkEnding {
    EXPIRED,
    CANCELLED,
    CONSENT_DECLINED,
    BANK_UNAVAILABLE,
    BANK_CANCELLED,
    ONGOING_UNAVAILABLE,
    CORPORATE_APPROVAL,
    READ_LIMIT,
    LINK_USED,
    COMPLETED,
    DECLINED,
    RENEW_NOT_NEEDED,
    RENEW_EXPIRED,
    RENEW_MISMATCH,
    FAILED,
    ;

    /**
     * Endings not named in these first branches, COMPLETED and the renewal endings among them, map
     * to FAILED.
     */
    fun getExitReason(): BankLinkExitReason = when (this) {
        EXPIRED -> BankLinkExitReason.EXPIRED
        // Four endings share CANCELLED, so the exit reason cannot tell a user cancel from a bank
        // cancel or decline.
        CANCELLED, CONSENT_DECLINED, BANK_CANCELLED, DECLINED -> BankLinkExitReason.CANCELLED
        BANK_UNAVAILABLE -> BankLinkExitReason.BANK_UNAVAILABLE
        else -> BankLinkExitReason.FAILED
    }

    companion object {
        fun of(status: String? = null, code: String? = null): BankLinkEnding = when {
            // A status read as EXPIRED with code bank_unavailable yields EXPIRED, not
            // BANK_UNAVAILABLE.
            LinkStatus.of(status) == LinkStatus.EXPIRED -> EXPIRED
            LinkStatus.of(status) == LinkStatus.CANCELLED -> CANCELLED
            else -> when (code) {
                "link_expired" -> EXPIRED
                "link_cancelled" -> CANCELLED
                "consent_declined" -> CONSENT_DECLINED
                "bank_unavailable" -> BANK_UNAVAILABLE
                "bank_cancelled" -> BANK_CANCELLED
                "ongoing_access_not_available" -> ONGOING_UNAVAILABLE
                "corporate_approval_not_supported" -> CORPORATE_APPROVAL
                "read_limit" -> READ_LIMIT
                "link_already_redeemed" -> LINK_USED
                // Entangled codes: the status word decides.
                "link_ended" -> when (LinkStatus.of(status)) {
                    // A status read as EXPIRED or CANCELLED is already caught by the first two
                    // branches of `of`.
                    LinkStatus.EXPIRED -> EXPIRED
                    LinkStatus.CANCELLED -> CANCELLED
                    LinkStatus.COMPLETED -> COMPLETED
                    LinkStatus.FAILED -> FAILED
                    else -> FAILED
                }
                "renewal_not_needed" -> RENEW_NOT_NEEDED
                "renewal_window_expired" -> RENEW_EXPIRED
                "renewal_login_mismatch" -> RENEW_MISMATCH
                else -> FAILED
            }
        }
    }
}
