package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** A declared party still to verify, as serialised in `key_people_pending`. */
data class KeyPeoplePendingRaw(
    @SerializedName("name") val name: String? = null,
    @SerializedName("entity_type") val entityType: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("position") val position: String? = null,
    @SerializedName("ownership_percent") val ownershipPercent: Double? = null,
    @SerializedName("nationality") val nationality: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("sub_flow") val subFlow: String? = null,
    @SerializedName("verification_link") val verificationLink: String? = null,
)

/**
 * A pending party. A missing name becomes ""; a missing status counts as "pending", since the
 * server lists the party among those still pending.
 */
data class KeyPeoplePending(
    val name: String,
    val entityType: String?,
    val role: String?,
    val position: String?,
    val ownershipPercent: Double?,
    val nationality: String?,
    val status: String,
    /** "KYB" when the party goes through its own company verification. */
    val subFlow: String?,
    val verificationLink: String?,
) {
    companion object {
        fun from(raw: KeyPeoplePendingRaw) = KeyPeoplePending(
            name = raw.name.orEmpty(),
            entityType = raw.entityType,
            role = raw.role,
            position = raw.position,
            ownershipPercent = raw.ownershipPercent,
            nationality = raw.nationality,
            status = raw.status ?: "pending",
            subFlow = raw.subFlow,
            verificationLink = raw.verificationLink,
        )
    }
}
