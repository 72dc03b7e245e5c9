package me.didit.sdk.models.session

import me.didit.sdk.models.DocumentType

/**
 * Identity documents allowed per country (country codes as sent by the API). A type is enabled
 * when the country has an entry for it that is not explicitly disabled.
 */
internal data class DocumentsAllowed(
    val countries: Map<String, List<DocumentType>>,
) {
    /** Countries with at least one enabled document, sorted. */
    fun allowedCountryCodes(): List<String> = countries.filterValues { it.isNotEmpty() }.keys.sorted()

    /**
     * Enabled types for [countryCode], in [DocumentType] order, kept to [expected] when that is
     * non-empty.
     */
    fun enabledDocuments(countryCode: String, expected: List<DocumentType>? = null): List<DocumentType> {
        val docs = countries[countryCode].orEmpty()
        return if (expected.isNullOrEmpty()) docs else docs.filter { it in expected }
    }

    companion object {
        fun from(raw: Map<String, CountryDocumentsRaw>?): DocumentsAllowed? =
            raw?.let { DocumentsAllowed(it.mapValues { (_, country) -> enabled(country) }) }

        private fun enabled(raw: CountryDocumentsRaw): List<DocumentType> = DocumentType.entries.filter { type ->
            val details = when (type) {
                DocumentType.PASSPORT -> raw.passport
                DocumentType.DRIVERS_LICENSE -> raw.driversLicense
                DocumentType.ID_CARD -> raw.idCard
                DocumentType.RESIDENCE_PERMIT -> raw.residencePermit
                DocumentType.HEALTH_INSURANCE_CARD -> raw.healthInsuranceCard
                DocumentType.TAX_CARD -> raw.taxCard
                DocumentType.SOCIAL_SECURITY_CARD -> raw.socialSecurityCard
                DocumentType.FIREARM_LICENSE -> raw.firearmLicense
            }
            details != null && details.enabled != false
        }
    }
}
