/*
 * Resume code response; the expiry stays an unparsed string and every field may be null.
 */
package me.didit.sdk.features.bank.link

import com.google.gson.annotations.SerializedName

data class LinkResumeCodeAnswer(
    @SerializedName("resume_code") val resumeCode: String?,
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("return_url") val returnUrl: String?,
)
