package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * The ID Methods configuration for a country, as returned by the API.
 */
data class CountryIdMethodsRaw(
    /**
     * ISO 3166-1 alpha-2 country code.
     */
    @SerializedName("country")
    val country: String? = null,

    /**
     * Configuration for the document option of the ID Methods selection screen.
     */
    @SerializedName("document")
    val document: DocumentMethodConfigRaw? = null,

    /**
     * ID Lookup configuration.
     */
    @SerializedName("id_lookup")
    val idLookup: IdLookupMethodConfigRaw? = null,

    /**
     * Wallet configuration.
     */
    @SerializedName("wallet")
    val wallet: WalletMethodConfigRaw? = null
)
