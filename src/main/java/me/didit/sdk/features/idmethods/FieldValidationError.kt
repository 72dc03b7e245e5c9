package me.didit.sdk.features.idmethods

/**
 * A live validation error for a field, as the message key and any numbers it interpolates.
 *
 * [count] and [actual] are the format arguments of the message [key] stands for.
 */
internal data class FieldValidationError(
    val key: FieldValidationErrorKey,
    val count: Int? = null,
    val actual: Int? = null,
)
