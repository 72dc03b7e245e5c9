package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Raw per-channel resend config.
 */
data class PhoneChannelInfoRaw(
    @SerializedName("max_retries") val maxRetries: Int = 0,
)
