package me.didit.sdk.features.idmethods

import me.didit.sdk.models.session.LookupFieldFormat
import me.didit.sdk.models.session.LookupRequestField

/** Client-side checks of the ID Lookup form against each field's [LookupFieldFormat]. */
internal object IdLookupValidators {

    /** Checksum algorithms by the name the backend sends; an unknown name adds no check. */
    private val CHECKSUMS: Map<String, (String) -> Boolean> = mapOf("luhn" to ::isLuhnValid)

    /** The fields the form renders: one input per key, the first of any repeated key kept. */
    fun formFields(requestFields: List<LookupRequestField>): List<LookupRequestField> =
        requestFields.distinctBy { it.key }

    /** Errors keyed by field key; empty when every field passes. */
    fun validateLookupForm(
        fields: List<LookupRequestField>,
        values: Map<String, String>,
    ): Map<String, FieldValidationError> = fields.mapNotNull { field ->
        validate(field, values[field.key].orEmpty())?.let { field.key to it }
    }.toMap()

    /** The first rule [raw] breaks, or null. An empty optional field is not checked further. */
    fun validate(field: LookupRequestField, raw: String): FieldValidationError? {
        val value = raw.trim()
        if (value.isEmpty()) {
            return if (field.required) FieldValidationError(FieldValidationErrorKey.REQUIRED) else null
        }
        if (field.options.isNotEmpty()) {
            return if (value in field.options) null else FieldValidationError(FieldValidationErrorKey.INVALID_OPTION)
        }
        val format = field.format ?: return null
        val text = if (format.uppercase) value.uppercase() else value
        if (format.digitsOnly && !text.all { it in '0'..'9' }) {
            return FieldValidationError(FieldValidationErrorKey.DIGITS_ONLY)
        }
        val min = format.minLen
        val max = format.maxLen
        val length = text.length
        if (min != null && min == max && length != min) {
            val key = if (format.digitsOnly) FieldValidationErrorKey.EXACT_LENGTH_DIGITS else FieldValidationErrorKey.EXACT_LENGTH
            return FieldValidationError(key, min, length)
        }
        if (min != null && length < min) return FieldValidationError(FieldValidationErrorKey.MIN_LENGTH, min, length)
        if (max != null && length > max) return FieldValidationError(FieldValidationErrorKey.MAX_LENGTH, max, length)
        // A malformed pattern from the backend checks nothing rather than blocking the form.
        val pattern = format.regex?.let { runCatching { Regex(it) }.getOrNull() }
        if (pattern != null && !pattern.matches(text)) return FieldValidationError(FieldValidationErrorKey.INVALID_FORMAT)
        if (format.checksum?.let { CHECKSUMS[it] }?.invoke(text) == false) {
            return FieldValidationError(FieldValidationErrorKey.CHECKSUM)
        }
        return null
    }

    /** Luhn mod-10 check over the digits of [text]; a text with no digits fails. */
    private fun isLuhnValid(text: String): Boolean {
        val digits = text.filter { it in '0'..'9' }
        if (digits.isEmpty()) return false
        val sum = digits.reversed().mapIndexed { i, c ->
            val d = c - '0'
            if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum()
        return sum % 10 == 0
    }
}
