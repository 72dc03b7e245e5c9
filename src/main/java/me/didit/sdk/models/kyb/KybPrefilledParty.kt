/*
 * Turns a party the server already knows, as Gson reads it from `prefilled_parties`, into the form
 * the rest of the code uses. KybPrefilledParty.from copies each field of KybPrefilledPartyRaw,
 * where any field may be missing, and fills in only the full name and role list. The ownership
 * bounds stay strings as sent and are not parsed into numbers.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** A key person or company the server already knows, as serialised in `prefilled_parties`. */
data class KybPrefilledPartyRaw(
    @SerializedName("entity_type") val entityType: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("first_name") val firstName: String? = null,
    @SerializedName("last_name") val lastName: String? = null,
    @SerializedName("company_name") val companyName: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("roles") val roles: List<String>? = null,
    @SerializedName("position") val position: String? = null,
    @SerializedName("nationality") val nationality: String? = null,
    @SerializedName("registration_number") val registrationNumber: String? = null,
    @SerializedName("ownership_min_shares") val ownershipMinShares: String? = null,
    @SerializedName("ownership_max_shares") val ownershipMaxShares: String? = null,
)

/** A prefilled party; a missing full name becomes "" and missing roles an empty list. */
data class KybPrefilledParty(
    val entityType: String?,
    val fullName: String,
    val firstName: String?,
    val lastName: String?,
    val companyName: String?,
    val email: String?,
    val role: String?,
    val roles: List<String>,
    val position: String?,
    val nationality: String?,
    val registrationNumber: String?,
    /** Ownership bounds as sent, e.g. "25" or ">25%". */
    val ownershipMinShares: String?,
    val ownershipMaxShares: String?,
) {
    /**
     * A field added only to KybPrefilledPartyRaw is dropped by from. KybPrefilledParty has no
     * defaults, so any field added to it must also be set in from.
     */
    companion object {
        /**
         * The single role is passed through as it is and is not merged into roles. A party with
         * role "ubo" and no roles therefore gives roles = [] with role = "ubo".
         */
        fun from(raw: KybPrefilledPartyRaw) = KybPrefilledParty(
            entityType = raw.entityType,
            fullName = raw.fullName.orEmpty(),
            firstName = raw.firstName,
            lastName = raw.lastName,
            companyName = raw.companyName,
            email = raw.email,
            role = raw.role,
            roles = raw.roles.orEmpty(),
            position = raw.position,
            nationality = raw.nationality,
            registrationNumber = raw.registrationNumber,
            ownershipMinShares = raw.ownershipMinShares,
            ownershipMaxShares = raw.ownershipMaxShares,
        )
    }
}
