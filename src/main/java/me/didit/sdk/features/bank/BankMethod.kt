package me.didit.sdk.features.bank

/** Bank account-connection method names. */
object BankMethod {
    /**
     * Renaming a constant leaves its string, and so what it matches, unchanged.
     */
    const val OPEN_BANKING = "open_banking"
    const val MICRODEPOSITS = "microdeposits"
    const val ACCOUNT_LOOKUP = "account_lookup"
    const val STATEMENT = "statement"

    /** Codes marking a method as not offered. */
    val UNAVAILABLE_CODES = setOf(
        "method_not_enabled",
        "method_not_available",
        "country_not_allowed",
    )
}
