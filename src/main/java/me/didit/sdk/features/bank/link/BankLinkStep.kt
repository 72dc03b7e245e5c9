package me.didit.sdk.features.bank.link

/**
 * `Bank`'s step — what the state label doesn't pin down by itself.
 */
enum class BankLinkStep(val wire: String) {
    CONSENT("consent"), REVIEW("review"), BANK_START("bank_start"),
    SEGMENT("segment"), INSTITUTION("institution"), UNSUPPORTED("unsupported"),
    EMAIL("email"), EMAIL_VERIFY("email_verify"),
    /** The empty step. */
    BANK_HOP(""),
    ACCOUNTS("accounts"), CONFIRM_REUSE("confirm_reuse"),
    CONFIRM_ONE_TIME_FALLBACK("confirm_one_time_fallback"),
    RENEW("renew"), RECONFIRM("reconfirm"),
    COLLECTING("collecting"), DONE("done"), ENDED("ended"),
    /** Any wire value this build doesn't know. */
    UNKNOWN("unknown"),
    ;

    companion object {
        fun of(value: String?): BankLinkStep = entries.firstOrNull { it.wire == value } ?: UNKNOWN
    }
}
