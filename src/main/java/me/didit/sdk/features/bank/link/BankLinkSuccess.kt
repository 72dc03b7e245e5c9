package me.didit.sdk.features.bank.link

/** The result of a completed Bank Link. */
public data class BankLinkSuccess(
    /** The completed Bank Link. */
    val linkId: String,
    /** The user connection the link produced. */
    val connectionId: String?,
    /** The Bank Check session that read from the user's accounts. */
    val checkId: String?,
    /** True when the link was resumed. */
    val resumed: Boolean,
    val mode: BankLinkMode,
    val access: BankLinkAccess,
)
