package me.didit.sdk.features.location

import com.google.gson.annotations.SerializedName

/** The server-issued nonce for a geolocation attempt. */
data class GeolocationChallenge(
    @SerializedName("nonce") val nonce: String? = null
)
