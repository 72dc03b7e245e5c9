package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** A step the server keeps from an earlier attempt; [feature] is its feature name. */
data class SessionKeptStepRaw(
    @SerializedName("feature") val feature: String? = null,
)
