/*
 * Holds the backend's reply to a phone verification request, with every field nullable, and
 * derives whether a code was sent.
 */
package me.didit.sdk.core.network

import com.google.gson.annotations.SerializedName
import me.didit.sdk.features.contact.CodeFacts

/** Backend response for a phone verification request. */
data class PhoneVerifyResponse(
    @SerializedName("code_size") val codeSize: Int? = null,
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("preferred_channel") val preferredChannel: String? = null,
    @SerializedName("next_step") val nextStep: String? = null,
    @SerializedName("valid") val valid: Boolean? = null,
    @SerializedName("status") val status: String? = null,
) : CodeFacts() {
    /**
     * True whenever code_size is present, even as zero; valid, status and next_step play no part.
     */
    val isCodeSent: Boolean get() = codeSize != null
}
