/*
 * Gson-mapped code counters and timestamps, where each field defaults to null.
 */
package me.didit.sdk.features.contact

import com.google.gson.annotations.SerializedName

open class CodeFacts(
    @SerializedName("attempts_remaining") val attemptsRemaining: Int? = null,
    @SerializedName("sends_remaining") val sendsRemaining: Int? = null,
    @SerializedName("resend_after") val resendAfter: String? = null,
    @SerializedName("code_expires_at") val codeExpiresAt: String? = null
)
