/*
 * Gson-decoded email verification reply; each snake_case field may be absent and so defaults to
 * null.
 */
package me.didit.sdk.core.network

import com.google.gson.annotations.SerializedName
import me.didit.sdk.features.contact.CodeFacts

data class EmailVerifyResponse(
    @SerializedName("code_size")
    val codeSize: Int? = null,
    @SerializedName("email")
    val email: String? = null,
    @SerializedName("next_step")
    val nextStep: String? = null,
    @SerializedName("valid")
    val valid: Boolean? = null,
    @SerializedName("status")
    val status: String? = null,
) : CodeFacts() {

    /**
     * Any code_size present, even zero, counts as a sent code.
     */
    val isCodeSent: Boolean get() = codeSize != null
}
