package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Payload sent when submitting the key people step.
 */
data class KybKeyPeopleSubmitPayload(
    @SerializedName("parties") val parties: List<KybKeyPersonInput>,
    @SerializedName("locale") val locale: String? = null,
    @SerializedName("listed_company_declaration") val listedCompanyDeclaration: KybListedCompanyDeclaration? = null
)
