/*
 * Resolves the text shown for lookup request fields: labels, hints, placeholders, option labels
 * and validation error messages. Labels and hints check a country override first (uppercased
 * country code, then field key), then a generic resource map keyed by field key, then text carried
 * on the field itself. Fields with options count as choice fields, and a date test on the key
 * marks date fields. Neither kind gets a placeholder, example or length hint. placeholder prefers
 * an example value and only falls back to a hint built from the field's length format.
 */
package me.didit.sdk.features.idmethods

import android.content.Context

import me.didit.sdk.R
import me.didit.sdk.models.session.LookupRequestField

internal object IdLookupFieldCopy {
    private val LABELS: Map<String, Int> = mapOf(
        "national_id" to R.string.didit_id_methods_field_national_id,
        "identifier" to R.string.didit_id_methods_field_identifier,
        "identifier_type" to R.string.didit_id_methods_field_identifier_type,
        "personal_number" to R.string.didit_data_review_field_personal_number,
        "document_number" to R.string.didit_data_review_field_document_number,
        "tax_number" to R.string.didit_id_methods_field_tax_number,
        "pan" to R.string.didit_id_methods_field_pan,
        "voter_id" to R.string.didit_id_methods_field_voter_id,
        "driving_licence_number" to R.string.didit_id_methods_field_driving_licence_number,
        "ssn" to R.string.didit_id_methods_field_ssn,
        "ssn_last4" to R.string.didit_id_methods_field_ssn_last4,
        "first_name" to R.string.didit_id_methods_field_first_name,
        "last_name" to R.string.didit_id_methods_field_last_name,
        "full_name" to R.string.didit_id_methods_field_full_name,
        "date_of_birth" to R.string.didit_id_methods_field_date_of_birth,
        "date_of_issue" to R.string.didit_data_review_field_date_of_issue,
        "date_of_expiry" to R.string.didit_data_review_field_expiration_date,
        "gender" to R.string.didit_data_review_field_gender,
        "address" to R.string.didit_data_review_field_address,
    )

    private val HINTS: Map<String, Int> = mapOf(
        "address" to R.string.didit_id_methods_hint_address,
    )

    private val OPTION_LABELS: Map<String, Map<String, Int>> = mapOf(
        "gender" to mapOf(
            "M" to R.string.didit_data_review_gender_male,
            "F" to R.string.didit_data_review_gender_female,
            "X" to R.string.didit_id_methods_option_gender_x,
        ),
    )

    /**
     * Outer keys must be uppercase because countryCopy uppercases the code before looking it up,
     * so "arg" matches "ARG". A null property in an entry falls through to the generic source.
     */
    private val COUNTRY_FIELDS: Map<String, Map<String, CountryFieldCopy>> = mapOf(
        "ARG" to mapOf(
            "document_number" to CountryFieldCopy(
                label = R.string.didit_id_methods_field_arg_document_number,
                hint = R.string.didit_id_methods_hint_arg_document_number,
                placeholder = "12345678",
            ),
            "gender" to CountryFieldCopy(
                label = R.string.didit_id_methods_field_arg_gender,
            ),
        ),
    )

    private data class CountryFieldCopy(
        val label: Int? = null,
        val hint: Int? = null,
        val placeholder: String? = null,
    )

    /**
     * Returns null when countryCode is null, the country has no entry, or that country lists no
     * copy for this field key.
     */
    private fun countryCopy(field: LookupRequestField, countryCode: String?): CountryFieldCopy? =
        countryCode?.uppercase()?.let { COUNTRY_FIELDS[it]?.get(field.key) }

    fun isChoiceField(field: LookupRequestField): Boolean = field.options.isNotEmpty()

    /**
     * A field with options is never a date field, even one keyed "date_of_birth". Otherwise
     * "date_of_issue" matches by prefix and a key like "expiry_date" matches by suffix.
     */
    fun isDateField(field: LookupRequestField): Boolean =
        !isChoiceField(field) && (field.key.startsWith("date_") || field.key.endsWith("_date"))

    /**
     * The country label wins over LABELS, which wins over the backend label. For example,
     * "document_number" with country "ARG" gets the Argentine label.
     */
    fun label(context: Context, field: LookupRequestField, countryCode: String?): String =
        countryCopy(field, countryCode)?.label?.let(context::getString) ?: LABELS[field.key]?.let(context::getString) ?: field.label

    /**
     * The generic HINTS entry only replaces a hint the backend already sent. When field.hint is
     * null no generic hint appears, though a country hint still does.
     */
    fun hint(context: Context, field: LookupRequestField, countryCode: String?): String? =
        countryCopy(field, countryCode)?.hint?.let(context::getString) ?: field.hint?.let { backendHint ->
            HINTS[field.key]?.let(context::getString) ?: backendHint
        }

    fun placeholder(context: Context, field: LookupRequestField, countryCode: String?): String? =
        if (isChoiceField(field) || isDateField(field)) null else example(field, countryCode) ?: formatHint(context, field)

    /**
     * The backend placeholder is trimmed and dropped if blank, so an all-spaces value yields null
     * rather than an empty placeholder.
     */
    fun example(field: LookupRequestField, countryCode: String?): String? {
        if (isChoiceField(field) || isDateField(field)) return null
        return countryCopy(field, countryCode)?.placeholder ?: field.placeholder?.trim()?.takeIf(String::isNotEmpty)
    }

    /**
     * Options absent from OPTION_LABELS, or fields without an entry there, show the raw option
     * value.
     */
    fun optionLabel(context: Context, field: LookupRequestField, option: String): String =
        OPTION_LABELS[field.key]?.get(option)?.let(context::getString) ?: option

    fun formatHint(context: Context, field: LookupRequestField): String? {
        if (isChoiceField(field) || isDateField(field)) return null
        val format = field.format ?: return null
        val min = format.minLen
        val max = format.maxLen
        // With minLen 9 and maxLen 9 and digitsOnly set, the exact-length digits hint is formatted
        // with 9. With minLen 6 and maxLen 12 the range hint gets both values. The single-bound
        // hints below ignore digitsOnly.
        if (min != null && max != null) {
            if (min == max) {
                return context.getString(
                    if (format.digitsOnly) R.string.didit_id_methods_hint_exact_length_digits else R.string.didit_id_methods_hint_exact_length,
                    min,
                )
            }
            return context.getString(
                if (format.digitsOnly) R.string.didit_id_methods_hint_range_digits else R.string.didit_id_methods_hint_range,
                min,
                max,
            )
        }
        if (min != null) return context.getString(R.string.didit_id_methods_hint_min_length, min)
        if (max != null) return context.getString(R.string.didit_id_methods_hint_max_length, max)
        // With no length bounds, a regex-only format reuses the field's error text as the hint;
        // with no regex either there is no hint.
        return if (format.regex != null) field.error else null
    }

    /**
     * A missing count or actual value is formatted as 0, so length messages still render when the
     * validator omits them.
     */
    fun errorMessage(context: Context, error: FieldValidationError): String = when (error.key) {
        FieldValidationErrorKey.REQUIRED ->
            context.getString(R.string.didit_id_methods_error_required)
        FieldValidationErrorKey.DIGITS_ONLY ->
            context.getString(R.string.didit_id_methods_error_digits_only)
        FieldValidationErrorKey.EXACT_LENGTH ->
            context.getString(R.string.didit_id_methods_error_exact_length, error.count ?: 0, error.actual ?: 0)
        FieldValidationErrorKey.EXACT_LENGTH_DIGITS ->
            context.getString(R.string.didit_id_methods_error_exact_length_digits, error.count ?: 0, error.actual ?: 0)
        FieldValidationErrorKey.MIN_LENGTH ->
            context.getString(R.string.didit_id_methods_error_min_length, error.count ?: 0, error.actual ?: 0)
        FieldValidationErrorKey.MAX_LENGTH ->
            context.getString(R.string.didit_id_methods_error_max_length, error.count ?: 0, error.actual ?: 0)
        FieldValidationErrorKey.CHECKSUM ->
            context.getString(R.string.didit_id_methods_error_checksum)
        FieldValidationErrorKey.INVALID_FORMAT ->
            context.getString(R.string.didit_id_methods_error_invalid_format)
        FieldValidationErrorKey.INVALID_OPTION ->
            context.getString(R.string.didit_id_methods_error_invalid_option)
    }
}
