/*
 * Immutable settings for the bank connection step, where only country details and reference name
 * have defaults.
 */
package me.didit.sdk.features.bank

/**
 * Unlike BankConfigRaw, the other fields are non-nullable, so every instance must supply their
 * values.
 */
data class BankConfig(
    val countries: List<String>,
    val scopes: BankScopes,
    val allowSkip: Boolean,
    val maxAttempts: Int,
    val connectionTimeoutMinutes: Int,
    val showMatchResult: Boolean,
    val countryDetails: List<BankCountryDetail> = emptyList(),
    val referenceName: String? = null,
)
