package me.didit.sdk.features.idmethods

import com.google.gson.annotations.SerializedName

/** Raw JSON body of an ID Lookup answer. */
internal data class IdLookupResponseRaw(
    @SerializedName("verification_id") val verificationId: String? = null,
    @SerializedName("outcome") val outcome: String? = null,
    @SerializedName("next_action") val nextAction: String? = null,
    @SerializedName("attempts_used") val attemptsUsed: Int? = null,
    @SerializedName("max_attempts") val maxAttempts: Int? = null,
    @SerializedName("next_step") val nextStep: String? = null,
)
