package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Registry beneficial owner in a KYB result. The ownership share may come as a fraction (0–1) or
 * as a percentage.
 */
data class KybBeneficialOwner(
    @SerializedName("name") val name: String = "",
    @SerializedName("first_name") val firstName: String = "",
    @SerializedName("last_name") val lastName: String = "",
    @SerializedName("entity_type") val entityType: String? = null,
    @SerializedName("effective_ownership_percent") val effectiveOwnershipPercent: Double? = null,
    @SerializedName("roles") val roles: List<String> = emptyList(),
    @SerializedName("email") val email: String? = null,
    @SerializedName("is_active") val isActive: Boolean = true,
)
