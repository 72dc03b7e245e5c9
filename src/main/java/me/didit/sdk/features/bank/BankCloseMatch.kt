package me.didit.sdk.features.bank

import com.google.gson.annotations.SerializedName

/** Holder name from the bank beside the name it was checked against, when the two nearly match. */
data class BankCloseMatch(
    @SerializedName("holder_name") val holderName: String? = null,
    @SerializedName("reference_name") val referenceName: String? = null,
)
