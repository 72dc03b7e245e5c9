package me.didit.sdk.features.bank.link

import com.google.gson.annotations.SerializedName

/** Launch details: type, URL and expiry. */
data class LinkLaunch(
    val type: String?,
    val url: String?,
    @SerializedName("expires_at") val expiresAt: String?,
)
