/*
 * Checks typed bank details and builds the request map. An account whose first two characters are
 * letters, after whitespace is removed and it is uppercased, is treated as an IBAN; any other
 * account is treated as an account number plus routing number.
 */
package me.didit.sdk.features.bank

/** Typed bank account details for the deposit fallback, checked before they are sent. */
data class BankDepositInput(val account: String = "", val routing: String = "") {

    val isIban: Boolean get() = """[A-Z]{2}""".toRegex().matches(normalized.take(2))

    val isValid: Boolean
        get() =
            if (isIban) normalized.matches("""[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}""".toRegex())
            else {
                // Spaces and hyphens are dropped from the routing number first, so "12-34 56"
                // passes as six digits.
                normalized.matches("""[0-9]{4,34}""".toRegex()) &&
                    routing.filterNot { it.isWhitespace() || it == '-' }.matches("""[0-9]{6,11}""".toRegex())
            }

    fun payload(country: String): Map<String, Any> =
        if (isIban) mapOf("country" to country, "iban" to normalized)
        else mapOf("country" to country, "account_number" to normalized, "routing_number" to routing.filterNot { it.isWhitespace() || it == '-' })

    private val normalized: String
        get() = account.filterNot { it.isWhitespace() }.uppercase()
}
