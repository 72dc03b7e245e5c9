package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** Why the backend rejected a Document AI upload, and whether the user may try again. */
data class DocumentAiRejection(
    @SerializedName("reasons") val reasons: List<String>? = null,
    @SerializedName("missing_fields") val missingFields: List<String>? = null,
    @SerializedName("can_retry") val canRetry: Boolean? = null,
    @SerializedName("retries_left") val retriesLeft: Int? = null,
)
