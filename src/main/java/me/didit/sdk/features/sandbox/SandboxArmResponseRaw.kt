package me.didit.sdk.features.sandbox

import com.google.gson.annotations.SerializedName

/**
 * Arm response. Every field is optional, so absent fields are tolerated rather than fatal.
 */
data class SandboxArmResponseRaw(
    @SerializedName("session_id") val sessionId: String? = null,
    @SerializedName("scenario") val scenario: String? = null,
    @SerializedName("status") val status: String? = null,
)
