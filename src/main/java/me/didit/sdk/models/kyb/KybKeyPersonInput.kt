package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * One key person (a natural person or a company) as edited on the key-people screen and sent in
 * [KybKeyPeopleSubmitPayload]. [localId] identifies the entry on the device only and is never
 * sent; [copy] keeps it, so an edited party stays the same entry.
 */
data class KybKeyPersonInput(
    @SerializedName("entity_type") val entityType: String,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("company_name") val companyName: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("roles") val roles: List<String>? = null,
    @SerializedName("position") val position: String? = null,
    @SerializedName("ownership_percent") val ownership: Double? = null,
    @SerializedName("nationality") val nationality: String? = null,
    @SerializedName("registration_number") val registrationNumber: String? = null,
    @SerializedName("is_pep") val isPep: Boolean? = null,
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("date_of_birth") val dateOfBirth: String? = null,
    @SerializedName("custom_fields") val customFields: Map<String, Any?>? = null,
    @SerializedName("skip_verification") val skipVerification: Boolean? = null,
    @Transient val localId: String = UUID.randomUUID().toString(),
) {
    /** The role list when set (even empty), otherwise the single [role], if any. */
    val effectiveRoles: List<String>
        get() = roles ?: listOfNotNull(role)

    /** Ownership share in percent (0–100), or null when unknown. */
    val ownershipPercent: Double?
        get() = ownership

    /** True when the party holds at least one role besides `ubo` and `shareholder`. */
    val isRepresentative: Boolean
        get() = effectiveRoles.any { it != "ubo" && it != "shareholder" }

    /**
     * Copy whose custom fields keep only set values: strings are trimmed and null or blank values
     * dropped; an empty result becomes null.
     */
    fun normalizingCustomFields(): KybKeyPersonInput {
        val kept = customFields.orEmpty().mapNotNull { (key, value) ->
            val v = if (value is String) value.trim() else value
            if (v == null || v == "") null else key to v
        }.toMap()
        return copy(customFields = kept.ifEmpty { null })
    }
}
