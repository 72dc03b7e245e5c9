package me.didit.sdk.features.bank.link

/**
 * A recoverable failure: whether the user cancelled, and the bank involved
 * when known.
 */
data class BankLinkRecoverableFailure(
    val cancelled: Boolean,
    val bank: LinkInstitutionRef?,
)
