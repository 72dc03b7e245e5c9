/*
 * Holds the biometric-consent part of the step data as read through Gson names, and works out from
 * the required flag and status whether a consent is still awaited.
 */
package me.didit.sdk.features.consent

import com.google.gson.annotations.SerializedName

/**
 * Biometric-consent block of the step data.
 */
data class BiometricConsentBlock(
    @SerializedName("required") val required: Boolean? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("policy_url") val policyUrl: String? = null,
    @SerializedName("retention_months") val retentionMonths: Int? = null,
    @SerializedName("collector_name") val collectorName: String? = null,
    @SerializedName("has_document") val hasDocument: Boolean? = null,
    @SerializedName("records_liveness_video") val recordsLivenessVideo: Boolean? = null,
) {
    /**
     * Pending only when required is exactly true and status is null or "pending". For example,
     * required true with status null is pending, while required null, or status "given", is not.
     */
    val isPending: Boolean get() = required == true && status.let { it == null || it == STATUS_PENDING }

    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_GIVEN = "given"
    }
}
