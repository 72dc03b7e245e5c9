/*
 * Maps one bank entry parsed with Gson into a BankInstitution, dropping entries it cannot use.
 */
package me.didit.sdk.features.bank

import com.google.gson.annotations.SerializedName
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal data class BankInstitutionRaw(
    @SerializedName("institution_id") val institutionId: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("country") val country: String? = null,
    @SerializedName("logo_url") val logoUrl: String? = null,
    @SerializedName("identity_capable") val identityCapable: Boolean? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("search_in_provider") val searchInProvider: Boolean? = null,
    @SerializedName("collects_credentials") val collectsCredentials: Boolean? = null,
) {
    fun toInstitution(): BankInstitution? {
        // An empty or missing id, a missing name, or identity_capable explicitly false yields
        // null; a missing identity_capable is kept.
        val id = institutionId?.takeIf { it.isNotEmpty() } ?: return null
        val institutionName = name ?: return null
        if (identityCapable == false) return null
        // A missing country becomes an empty string; others are upper-cased, e.g. "gb" to "GB".
        val institutionCountry = (country ?: "").uppercase()
        // logoUrl survives only if OkHttp parses it; only status "down" marks it down; absent
        // flags become false.
        return BankInstitution(
            id = id,
            name = institutionName,
            country = institutionCountry,
            logoUrl = logoUrl?.takeIf { it.toHttpUrlOrNull() != null },
            isDown = status == "down",
            searchesInProvider = searchInProvider == true,
            collectsCredentials = collectsCredentials == true,
        )
    }
}
