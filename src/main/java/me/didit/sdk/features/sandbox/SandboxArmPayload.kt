package me.didit.sdk.features.sandbox

import com.google.gson.annotations.SerializedName

/**
 * Request body for arming a sandbox scenario.
 */
data class SandboxArmPayload(
    @SerializedName("scenario") val scenario: String,
)
