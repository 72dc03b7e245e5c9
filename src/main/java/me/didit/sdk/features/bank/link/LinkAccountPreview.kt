package me.didit.sdk.features.bank.link

/**
 * One account the consent page lets the consumer choose to share.
 *
 * The [mask] is the tail of the account number.
 */
data class LinkAccountPreview(

    /** The account's product name. */
    val name: String?,

    /** The account type. */
    val type: String?,

    /** The account usage, else `null`. */
    val usage: String?,

    /** The account currency. */
    val currency: String?,

    /** The tail of the account number. */
    val mask: String?,
)
