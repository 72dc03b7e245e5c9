/*
 * Holds one company hit from a KYB search, mapped from JSON by Gson, and derives a single address
 * to show from the two address fields a hit may carry.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * name defaults to an empty string rather than null, while kybResponseId has no default and must
 * be passed explicitly, even as null.
 */
data class KybCompanySearchResult(
    @SerializedName("kyb_response_id") val kybResponseId: String?,
    @SerializedName("name") val name: String = "",
    @SerializedName("registration_number") val registrationNumber: String? = null,
    @SerializedName("registered_address") val registeredAddress: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("risk_level") val riskLevel: String? = null,
    @SerializedName("fetch_status") val fetchStatus: String? = null,
) {
    /**
     * Prefers registeredAddress and falls back to address, trimming each and skipping it when
     * blank. For example, registeredAddress "  " with address " 1 Main St " gives "1 Main St", and
     * the result is null when both are null or blank.
     */
    val displayAddress: String?
        get() = registeredAddress?.trim()?.takeIf { it.isNotEmpty() }
            ?: address?.trim()?.takeIf { it.isNotEmpty() }
}
