/*
 * Derives per-country bank options from a BankConfig, matching the country case-insensitively, and
 * parses an entered amount.
 */
package me.didit.sdk.features.bank

import java.math.BigDecimal

private fun BankConfig.countryDetail(country: String?): BankCountryDetail? =
    countryDetails.firstOrNull { it.country.equals(country, ignoreCase = true) }

fun BankConfig.countryMethods(country: String?): List<String> = countryDetail(country)?.methods.orEmpty()

fun BankConfig.connectMethods(country: String?): List<String> =
    countryMethods(country).filter { it == "open_banking" || it == "account_lookup" }

/**
 * Unknown countries give false; only a configured country lacking both connect methods gives true.
 */
fun BankConfig.hasNoRoute(country: String?): Boolean =
    countryDetail(country) != null && connectMethods(country).isEmpty()

fun BankConfig.fallbackMethods(country: String?): Set<String> {
    // A null fallbacks list falls back to the country's methods.
    val fallbacks = countryDetail(country)?.let { it.fallbacks ?: it.methods }.orEmpty()
    return fallbacks.filter { it == "microdeposits" || it == "statement" }.toSet()
}

fun bankAmount(value: String): BigDecimal? {
    val trimmed = value.trim().replace(',', '.')
    // Accepts forms like "0.5" or ",07" after the comma becomes a dot; the range check then
    // rejects "0.00".
    if (!Regex("""0?\.[0-9]{1,2}""").matches(trimmed)) return null
    val amount = trimmed.toBigDecimalOrNull() ?: return null
    val cents = BigDecimal("0.01")
    val dollars = BigDecimal("0.99")
    return if (amount < cents || amount > dollars) null else amount
}
