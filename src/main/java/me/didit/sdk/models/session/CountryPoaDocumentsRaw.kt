package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Proof-of-address settings for one country, as returned by the API: one entry per
 * [POADocumentType], keyed by its value. A `null` entry means the type is not offered.
 */
data class CountryPoaDocumentsRaw(
    @SerializedName("UTILITY_BILL") val utilityBill: Details? = null,
    @SerializedName("BANK_STATEMENT") val bankStatement: Details? = null,
    @SerializedName("GOVERNMENT_ISSUED_DOCUMENT") val governmentIssuedDocument: Details? = null,
    @SerializedName("OTHER_POA_DOCUMENT") val otherPoaDocument: Details? = null,
) {
    /** Settings of one document type, or of one of its subtypes (keyed by subtype name). */
    data class Details(
        @SerializedName("enabled") val enabled: Boolean? = null,
        @SerializedName("max_age_months") val maxAgeMonths: Int? = null,
        @SerializedName("subtypes") val subtypes: Map<String, Details>? = null,
    )

    /** The entry for [type]. */
    fun details(type: POADocumentType): Details? = when (type) {
        POADocumentType.UTILITY_BILL -> utilityBill
        POADocumentType.BANK_STATEMENT -> bankStatement
        POADocumentType.GOVERNMENT_ISSUED_DOCUMENT -> governmentIssuedDocument
        POADocumentType.OTHER_POA_DOCUMENT -> otherPoaDocument
    }
}
