package me.didit.sdk.features.idmethods

/**
 * One group of verification options. [dividerBefore] is `false` for the
 * first group and `true` for every group after it.
 */
data class MethodGroup(
    val method: IdVerificationMethod,
    val options: List<MethodOption>,
    val dividerBefore: Boolean,
)
