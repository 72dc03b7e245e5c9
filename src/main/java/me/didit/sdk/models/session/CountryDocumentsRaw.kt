package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Document details per document type for a country, as returned by the API.
 *
 * A `null` value means the API returned no entry for that document type.
 */
data class CountryDocumentsRaw(
    /**
     * Details for passports in this country.
     */
    @SerializedName("P")
    val passport: DocumentDetailsRaw? = null,

    /**
     * Details for driver's licenses in this country.
     */
    @SerializedName("DL")
    val driversLicense: DocumentDetailsRaw? = null,

    /**
     * Details for ID cards in this country.
     */
    @SerializedName("ID")
    val idCard: DocumentDetailsRaw? = null,

    /**
     * Details for residence permits in this country.
     */
    @SerializedName("RP")
    val residencePermit: DocumentDetailsRaw? = null,

    /**
     * Details for health insurance cards in this country.
     */
    @SerializedName("HIC")
    val healthInsuranceCard: DocumentDetailsRaw? = null,

    /**
     * Details for tax cards in this country.
     */
    @SerializedName("TC")
    val taxCard: DocumentDetailsRaw? = null,

    /**
     * Details for social security cards in this country.
     */
    @SerializedName("SSC")
    val socialSecurityCard: DocumentDetailsRaw? = null,

    /**
     * Details for firearm licenses in this country.
     */
    @SerializedName("FIREARM")
    val firearmLicense: DocumentDetailsRaw? = null
)
