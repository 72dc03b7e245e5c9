package me.didit.sdk.features.bank.link

// How long the link may read the accounts; an unknown or missing value falls back to ONGOING.

enum class BankLinkAccess(val wire: String) {
    ONGOING("ongoing"),
    ONE_TIME("one_time"),
    ;

    companion object {
        fun of(value: String?): BankLinkAccess = entries.firstOrNull { it.wire == value } ?: ONGOING
    }
}
