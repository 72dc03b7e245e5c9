package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** Settings of one document type in a country, as returned by the API. */
data class DocumentDetailsRaw(
    @SerializedName("enabled") val enabled: Boolean? = null,
)
