package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** Document option of a country's ID methods, as returned by the API. */
data class DocumentMethodConfigRaw(
    @SerializedName("enabled") val enabled: Boolean? = null,
    @SerializedName("fallback_only") val fallbackOnly: Boolean? = null,
)
