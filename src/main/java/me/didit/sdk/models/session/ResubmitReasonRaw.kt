package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** One resubmission reason as received: the failed feature and the reason code. */
data class ResubmitReasonRaw(
    @SerializedName("feature") val feature: String? = null,
    @SerializedName("reason") val reason: String? = null,
)
