/*
 * Holds one role's KYB settings as keyed in JSON; role, enabled and requireKyc have no default,
 * while the other fields are optional.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * allowSkip defaults to false, but the link flags and the threshold default to null, so for them
 * an absent value stays distinct from false or zero.
 */
data class KybRoleSettingRaw(
    @SerializedName("role") val role: String,
    @SerializedName("enabled") val enabled: Boolean,
    @SerializedName("require_kyc") val requireKyc: Boolean,
    @SerializedName("allow_skip") val allowSkip: Boolean = false,
    @SerializedName("verification_workflow") val verificationWorkflow: String? = null,
    @SerializedName("person_gets_link") val personGetsLink: Boolean? = null,
    @SerializedName("company_gets_link") val companyGetsLink: Boolean? = null,
    @SerializedName("link_ownership_threshold") val linkOwnershipThreshold: Double? = null,
)
