package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** Raw phone channel config of one country: its name and the channels keyed by API name. */
data class PhoneCountryChannelsRaw(
    @SerializedName("name") val name: String,
    @SerializedName("channels") val channels: Map<String, PhoneChannelInfoRaw>? = null,
)
