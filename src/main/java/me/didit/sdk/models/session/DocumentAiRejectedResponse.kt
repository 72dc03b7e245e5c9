package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Error body of a rejected Document AI upload: a nested [rejection], or a flat code in one of
 * [code], [error], [detail] or [message], plus the step to go to next.
 */
data class DocumentAiRejectedResponse(
    @SerializedName("next_step") val nextStep: String? = null,
    @SerializedName("rejection") val rejection: DocumentAiRejection? = null,
    @SerializedName("code") val code: String? = null,
    @SerializedName("error") val error: String? = null,
    @SerializedName("detail") val detail: String? = null,
    @SerializedName("message") val message: String? = null,
)
