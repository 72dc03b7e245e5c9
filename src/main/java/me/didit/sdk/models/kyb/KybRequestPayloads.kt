package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** Registry search by company name and/or registration number in one country. */
data class KybSearchPayload(
    @SerializedName("country_code") val countryCode: String,
    @SerializedName("company_name") val companyName: String? = null,
    @SerializedName("registration_number") val registrationNumber: String? = null,
)

/** Picks one search match by its response id. */
data class KybSelectPayload(
    @SerializedName("kyb_response_id") val kybResponseId: String,
)

/** Submits the confirmed or manually entered company; the language goes out as `locale`. */
data class KybSubmitPayload(
    @SerializedName("company_data") val companyData: KybCompanyData,
    @SerializedName("locale") val languageCode: String? = null,
)
