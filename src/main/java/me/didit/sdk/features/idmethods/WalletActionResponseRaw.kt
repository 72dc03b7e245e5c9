package me.didit.sdk.features.idmethods

import com.google.gson.annotations.SerializedName

/**
 * Wire shape of a wallet action response: `{ "completed": bool, "verification_code": string }`.
 */
internal data class WalletActionResponseRaw(
    @SerializedName("completed") val completed: Boolean? = null,
    @SerializedName("verification_code") val verificationCode: String? = null,
)
