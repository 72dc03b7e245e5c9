package me.didit.sdk.features.idmethods

/**
 * One group of verification options. [isAlternative] is `false` for the
 * primary group and `true` for a fallback group.
 */
data class MethodGroup(
    val method: IdVerificationMethod,
    val options: List<MethodOption>,
    val isAlternative: Boolean,
)
