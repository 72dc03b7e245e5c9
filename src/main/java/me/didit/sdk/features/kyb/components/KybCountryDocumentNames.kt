package me.didit.sdk.features.kyb.components

import me.didit.sdk.R

/**
 * Country-specific names for registry numbers and document subtypes. No country has its own
 * names in the resources yet, so every lookup gives the generic resource (or null for subtypes).
 */
internal object KybCountryDocumentNames {
    private val fieldNames: Map<String, Map<Int, Int>> = emptyMap()
    private val subtypeNames: Map<String, Map<String, Int>> = emptyMap()

    /** The country's own wording of the generic field label or placeholder [genericRes]. */
    fun fieldRes(genericRes: Int, countryCode: String?): Int =
        fieldNames[countryCode?.trim()?.uppercase()]?.get(genericRes) ?: genericRes

    /** The country's own name of a document [subtype], or null when it has none. */
    fun subtypeRes(subtype: String, countryCode: String?): Int? =
        subtypeNames[countryCode?.trim()?.uppercase()]?.get(subtype.uppercase())

    /** Label and in-sentence term of the registration number used by registry search. */
    fun searchNumberTerms(countryCode: String?): Pair<Int, Int> =
        fieldRes(R.string.didit_kyb_field_registration_number, countryCode) to
            fieldRes(R.string.didit_kyb_field_registration_number, countryCode)
}
