package me.didit.sdk.models.kyb

/**
 * Per-field descriptor: key, optional label, required flag and optional type.
 */
data class KybKeyPeopleFieldDescriptor(
    val key: String,
    val label: String? = null,
    val required: Boolean = false,
    val type: String? = null
)
