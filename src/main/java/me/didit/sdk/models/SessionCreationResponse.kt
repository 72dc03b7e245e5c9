package me.didit.sdk.models

import com.google.gson.annotations.SerializedName
import me.didit.sdk.models.session.SessionStepRaw

/**
 * Answer to the create-session request. [sessionStep] is included when the server already sends
 * the first step; the retry fields describe the user's remaining attempts.
 */
data class SessionCreationResponse(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("session_token") val sessionToken: String,
    @SerializedName("status") val status: String? = null,
    @SerializedName("can_retry") val canRetry: Boolean? = null,
    @SerializedName("retry_attempts_used") val retryAttemptsUsed: Int? = null,
    @SerializedName("max_retry_attempts") val maxRetryAttempts: Int? = null,
    @SerializedName("retry_resets_at") val retryResetsAt: String? = null,
    @SerializedName("session_step") val sessionStep: SessionStepRaw? = null,
)
