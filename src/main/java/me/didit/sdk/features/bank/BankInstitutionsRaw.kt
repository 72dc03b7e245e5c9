/*
 * Gson shape of the institutions response; either list may be absent and stay null.
 */
package me.didit.sdk.features.bank

import com.google.gson.annotations.SerializedName

internal data class BankInstitutionsRaw(
    @SerializedName("institutions") val institutions: List<BankInstitutionRaw>? = null,
    @SerializedName("popular") val popular: List<BankInstitutionRaw>? = null,
)
