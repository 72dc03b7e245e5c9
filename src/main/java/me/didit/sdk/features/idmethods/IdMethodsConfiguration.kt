package me.didit.sdk.features.idmethods

import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.CountryIdMethods
import me.didit.sdk.models.session.LookupRequestField
import me.didit.sdk.models.session.WalletProvider

/** Configuration of the ID methods available for the selected country. */
internal data class IdMethodsConfiguration(
    val entry: CountryIdMethods = CountryIdMethods.documentOnly(""),
    val countryCode: String = "",
    val documentTypes: List<DocumentType> = emptyList(),
    val canChangeCountry: Boolean = false,
) {
    /** The groups the Entry screen renders. */
    fun groups(): List<MethodGroup> = IdMethodsModel.methodGroups(entry, documentTypes)

    /** The document sub-group shown on the DocumentChooser. */
    fun documentGroups(): List<MethodGroup> = IdMethodsModel.documentGroup(documentTypes)

    // ── ID Lookup ────────────────────────────────────────────────────────────

    /** Lookup request fields to show in the form. */
    fun lookupFields(): List<LookupRequestField> =
        IdLookupValidators.formFields(entry.idLookup.requestFields)

    /** The consent/legal text shown under the form. */
    fun lookupConsent(): String = entry.idLookup.consent

    /** Max lookup attempts, taking the reported value into account. */
    fun maxAttempts(reported: Int? = null): Int =
        IdMethodsModel.lookupMaxAttempts(entry, reported)

    /** Whether the document method is only offered as a fallback. */
    fun documentIsFallbackOnly(): Boolean =
        IdMethodsModel.documentIsFallbackOnly(entry)

    /** Whether declining/failing `method` can fall back to a document. */
    fun canFallBackToDocument(method: IdVerificationMethod): Boolean =
        IdMethodsModel.canFallBackToDocument(entry, documentTypes, method)

    /** True when the only group is the wallet group with more than one provider. */
    val isWalletPicker: Boolean
        get() {
            // The getter recomputes groups() on every read; nothing is cached on this data class.
            val list = groups()
            // The size check comes first, and && short-circuits, so an empty list never reaches
            // first(). Example: a single wallet group with 2 providers is true; with 1 provider it
            // is false; wallet plus document groups is false.
            return list.size == 1 &&
                list.first().method == IdVerificationMethod.WALLET &&
                list.first().options.size > 1
        }

    /** The wallet provider with [providerId], or a bare one named after the id. */
    fun provider(providerId: String): WalletProvider =
        IdMethodsModel.walletProviders(entry).firstOrNull { it.id == providerId }
            ?: WalletProvider(providerId, providerId)

    /** True when another method than [current] is available.
     * [showsCountryRow]: when the picker itself shows the country row, changing
     * the country is not counted as an alternative. */
    fun hasAlternativeMethod(
        current: IdVerificationMethod,
        currentProviderId: String? = null,
        showsCountryRow: Boolean = false,
    ): Boolean =
        IdMethodsModel.hasAlternativeMethod(
            entry,
            documentTypes,
            current,
            currentProviderId,
            canChangeCountry && !showsCountryRow,
        )
}
