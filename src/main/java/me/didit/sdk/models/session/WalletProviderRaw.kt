/*
 * Gson-mapped record of one wallet provider entry in session data. Only the id must be present.
 * Most other fields are kept as raw JsonElement values, so their JSON shape is interpreted by
 * whichever code reads them.
 */
package me.didit.sdk.models.session

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * id is the only non-null property; name, availability and every JsonElement property default to
 * null.
 */
data class WalletProviderRaw(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String? = null,
    @SerializedName("availability") val availability: String? = null,
    @SerializedName("participants_uri") val participantsUri: JsonElement? = null,
    @SerializedName("representative") val representative: JsonElement? = null,
    @SerializedName("beneficiary") val beneficiary: JsonElement? = null,
    @SerializedName("data_sharing_description") val dataSharingDescription: JsonElement? = null,
    @SerializedName("claims") val claims: JsonElement? = null,
    @SerializedName("required_claims") val requiredClaims: JsonElement? = null,
    @SerializedName("intro_text_type") val introTextType: JsonElement? = null,
    @SerializedName("button_label") val buttonLabel: JsonElement? = null,
    @SerializedName("show_info_content") val showInfoContent: JsonElement? = null,
)
