package me.didit.sdk.models.kyb

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** String names of the configurable KYB fields. */
val KYB_CONFIGURABLE_FIELDS = listOf(
    "registration_number", "incorporation_date", "legal_address", "vat_number",
    "alternative_names", "tax_number", "company_type", "legal_entity_identifier",
    "location_of_registration", "nature_of_business",
    "registered_capital_amount", "registered_capital_currency",
    "website", "email", "phone", "control_scheme",
)

/**
 * Entries are upper-case two-letter codes, and isEuVatCountry compares only the first two
 * characters, so "de-1" matches "DE".
 */
private val EU_VAT_COUNTRIES = setOf(
    "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU",
    "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "XI",
)

/** True when the first two letters of the upper-cased country code are in the EU VAT set (XI = Northern Ireland). */
fun isEuVatCountry(countryCode: String): Boolean =
    countryCode.uppercase().take(2) in EU_VAT_COUNTRIES

/**
 * Parse a fields config object into a field-name → rule map.
 * A flag counts as set only when it is a JSON boolean `true`.
 *
 * @return null when json is null or not a JSON object.
 */
fun parseKybRegistryFieldsConfig(json: JsonElement?): Map<String, KybFieldRule>? {
    if (json == null || !json.isJsonObject) return null
    // Every key is kept; a value that is not an object yields a rule with both flags false.
    return json.asJsonObject.entrySet().associate { (key, value) ->
        val obj: JsonObject? = value?.takeIf { it.isJsonObject }?.asJsonObject
        fun flag(name: String): Boolean {
            val el = obj?.get(name) ?: return false
            // A string "true" or the number 1 reads as false.
            return el.isJsonPrimitive && el.asJsonPrimitive.isBoolean && el.asBoolean
        }
        key to KybFieldRule(enabled = flag("enabled"), required = flag("required"))
    }
}
