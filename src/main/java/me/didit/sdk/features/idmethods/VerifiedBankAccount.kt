package me.didit.sdk.features.idmethods

/**
 * A verified bank account returned with a wallet identity. The account number is shown
 * masked, revealing at most its last [VISIBLE_DIGITS] characters.
 */
internal data class VerifiedBankAccount(
    val bsb: String?,
    val accountNumber: String?,
    val accountName: String?,
) {
    /**
     * `•••` + the last [VISIBLE_DIGITS] letters or digits of the account number; the tail is
     * left out when the number is not longer than that. Other characters are dropped before
     * masking. `null` when nothing survives.
     */
    val maskedAccountNumber: String?
        get() {
            // Separators are removed before counting, so "12-345 678" becomes "12345678" and shows
            // as "•••678".
            val digits = accountNumber?.filter { it.isLetterOrDigit() }
            if (digits.isNullOrEmpty()) return null
            // A number of three characters or fewer, such as "123", shows as "•••" alone.
            val tail = if (digits.length > VISIBLE_DIGITS) digits.takeLast(VISIBLE_DIGITS) else ""
            return "\u2022".repeat(MASK_LENGTH) + tail
        }

    private companion object {
        const val VISIBLE_DIGITS = 3
        const val MASK_LENGTH = 3
    }
}
