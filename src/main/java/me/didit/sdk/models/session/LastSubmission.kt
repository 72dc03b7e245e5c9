package me.didit.sdk.models.session

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * The session's record of its latest step submission: the submission's key ([id]), its
 * [outcome] (`processing`, `accepted`, `rejected` or `failed`), and the HTTP status and body the
 * server answered it with.
 */
data class LastSubmission(
    @SerializedName("id") val id: String? = null,
    @SerializedName("outcome") val outcome: String? = null,
    @SerializedName("status_code") val statusCode: Int? = null,
    @SerializedName("response") val response: JsonElement? = null,
)
