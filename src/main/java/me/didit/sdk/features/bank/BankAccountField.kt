package me.didit.sdk.features.bank

/**
 * One row of the manual account form with the rules its value must meet; a null rule adds no
 * check. See [BankAccountFields] for parsing and validation.
 */
data class BankAccountField(
    val key: String,
    val identifierType: String,
    val required: Boolean = true,
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val charset: String? = null,
    val pattern: Regex? = null,
    val checksum: String? = null,
    /** Upper-cased prefix the value must start with. */
    val prefix: String? = null,
    /** Upper-cased country the value's own country code must match. */
    val country: String? = null,
    val normalization: List<String>? = null,
    val example: String? = null,
)
