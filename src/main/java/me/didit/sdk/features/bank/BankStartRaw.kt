/*
 * Holds the bank-start response as Gson maps it; every field is nullable, so absent keys stay
 * null.
 */
package me.didit.sdk.features.bank

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

internal data class BankStartRaw(
    @SerializedName("bank_verification_id") val verificationId: String? = null,
    @SerializedName("authorize_url") val authorizeUrl: String? = null,
    @SerializedName("launcher") val launcher: JsonElement? = null,
)
