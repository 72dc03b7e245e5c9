package me.didit.sdk.features.bank.link

// How a bank-link flow ended: the reason, and the step reached (may be null).

data class BankLinkExit(
    val reason: BankLinkExitReason,
    val step: BankLinkStep?,
    /** Whether this run resumed a prior attempt rather than starting fresh. */
    val resumed: Boolean,
)
