package me.didit.sdk.features.bank.link

// Why a bank-link flow ended; wire is the reason's serialized value.

@Suppress("EnumEntryName")
enum class BankLinkExitReason(val wire: String) {
    /**
     * Renaming an entry leaves its serialized wire value unchanged.
     */
    CLOSED("closed"),

    CANCELLED("cancelled"),

    BANK_UNAVAILABLE("bank_unavailable"),

    EXPIRED("expired"),

    FAILED("failed"),
}
