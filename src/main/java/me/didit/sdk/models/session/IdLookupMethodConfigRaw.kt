package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** ID Lookup config of a country, as returned by the API. */
data class IdLookupMethodConfigRaw(
    @SerializedName("enabled") val enabled: Boolean? = null,
    @SerializedName("fallback_to_document") val fallbackToDocument: Boolean? = null,
    @SerializedName("needs_selfie") val needsSelfie: Boolean? = null,
    @SerializedName("max_attempts") val maxAttempts: Int? = null,
    @SerializedName("request_fields") val requestFields: List<LookupRequestFieldRaw>? = null,
    @SerializedName("consent") val consent: String? = null,
)
