package me.didit.sdk.models.session

/**
 * Proof-of-address documents allowed per country (country codes as sent by the API). A document
 * type is enabled for a country when it has an entry there that is not explicitly disabled.
 */
data class PoaDocumentsAllowed(
    val countries: Map<String, CountryPoaDocumentsRaw>,
) {
    /** The only allowed country, or null when there are several. */
    val singleCountryCode: String? get() = countries.keys.singleOrNull()

    fun allowedCountryCodes(): List<String> = countries.keys.sorted()

    /** Enabled types for [countryCode], in [POADocumentType] order. */
    fun enabledDocuments(countryCode: String): List<POADocumentType> =
        POADocumentType.entries.filter { isDocumentEnabled(it, countryCode) }

    fun isDocumentEnabled(type: POADocumentType, countryCode: String): Boolean =
        countries[countryCode]?.details(type)?.let { it.enabled != false } == true

    /** Maximum document age in months for [type] in [countryCode], if configured. */
    fun ageMonths(type: POADocumentType, countryCode: String): Int? =
        countries[countryCode]?.details(type)?.maxAgeMonths

    /** Subtype settings of every document type of [countryCode], keyed by subtype name. */
    fun subtypesConfig(countryCode: String): Map<String, PoaSubtypeConfig> {
        val country = countries[countryCode] ?: return emptyMap()
        return POADocumentType.entries
            .flatMap { country.details(it)?.subtypes.orEmpty().entries }
            .associate { (key, value) -> key to PoaSubtypeConfig.from(value) }
    }

    companion object {
        /** Null for a null or empty map. */
        fun from(raw: Map<String, CountryPoaDocumentsRaw>?): PoaDocumentsAllowed? =
            raw?.takeIf { it.isNotEmpty() }?.let { PoaDocumentsAllowed(it) }
    }
}
