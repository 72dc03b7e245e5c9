package me.didit.sdk.features.bank.link

import com.google.gson.annotations.SerializedName

/** Error details of a link outcome. */
data class LinkOutcomeError(
    val code: String? = null,
    val message: String? = null,
    @SerializedName("request_id") val requestId: String? = null,
    val field: String? = null,
    @SerializedName("next_action") val nextAction: String? = null,
    @SerializedName("retry_after") val retryAfter: Int? = null,
    @SerializedName("conflicts_with") val conflictsWith: List<String>? = null,
    @SerializedName("link_status") val linkStatus: String? = null,
)
