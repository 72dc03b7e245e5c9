package me.didit.sdk.models.kyb

/**
 * A single field rule: whether the field is shown and whether it is required.
 */
data class KybFieldRule(val enabled: Boolean, val required: Boolean)
