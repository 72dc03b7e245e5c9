package me.didit.sdk.features.bank.link

// The bank-link flow's mode; an unknown or missing value falls back to CONNECT.

@Suppress("EnumEntryName")
enum class BankLinkMode(val wire: String) {
    CONNECT("connect"),
    RENEW("renew"),
    MANAGE("manage"),
    ;

    companion object {
        /**
         * Null, unknown or differently cased values such as "Renew" become CONNECT.
         */
        fun of(value: String?): BankLinkMode = entries.firstOrNull { it.wire == value } ?: CONNECT
    }
}
