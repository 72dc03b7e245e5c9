/*
 * Checks one key person, either an individual or a company party, for a KYB form and returns
 * localized error messages keyed by field. validateKeyPerson runs a local check helper over the
 * built-in fields: name, email, nationality and, for companies, registration number. It adds
 * format checks for email, roles and ownership, then checks each caller-supplied field descriptor.
 * keyPersonFieldLabel gives the label used in those descriptor messages. A later failure for the
 * same key replaces the earlier message, so each key holds at most one error.
 */
package me.didit.sdk.features.kyb.components

import android.content.Context
import me.didit.sdk.R
import me.didit.sdk.models.kyb.KybKeyPeopleFieldDescriptor
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.kyb.partyRequiresEmail

private val EMAIL_PATTERN = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

fun keyPersonFieldLabel(context: Context, field: KybKeyPeopleFieldDescriptor): String {
    // A non-blank label from the descriptor wins; a null or blank one falls back to built-in
    // strings, and an unknown key shows the raw key.
    field.label?.takeIf(String::isNotBlank)?.let { return it }
    return when (field.key) {
        "position" -> context.getString(R.string.didit_kyb_editor_position)
        "phone_number" -> context.getString(R.string.didit_kyb_editor_phone)
        "date_of_birth" -> context.getString(R.string.didit_kyb_editor_date_of_birth)
        else -> field.key
    }
}

fun validateKeyPerson(
    context: Context,
    person: KybKeyPersonInput,
    settings: List<KybRoleSettingRaw>?,
    ownershipRequired: Boolean,
    fields: List<KybKeyPeopleFieldDescriptor>,
): Map<String, String> {
    // Keeps keys in the order they first fail, so errors come back in checking order.
    val errors = LinkedHashMap<String, String>()
    val isCompany = person.entityType == "company"

    // Blank input counts as empty, and length is measured after trimming, so "  ab  " passes
    // maxLength 2. An empty required value reports "required" rather than "too long".
    fun check(key: String, value: String?, label: String, required: Boolean, maxLength: Int) {
        val trimmed = (value ?: "").trim()
        when {
            required && trimmed.isEmpty() -> {
                errors[key] = context.getString(R.string.didit_kyb_validation_required, label)
            }
            trimmed.length > maxLength -> {
                errors[key] = context.getString(R.string.didit_kyb_validation_too_long, label, maxLength)
            }
        }
    }

    check(
        key = "name",
        value = if (isCompany) person.companyName else person.fullName,
        label = context.getString(
            if (isCompany) R.string.didit_kyb_editor_company_name else R.string.didit_kyb_editor_full_name,
        ),
        required = true,
        maxLength = 255,
    )
    check(
        key = "email",
        value = person.email,
        label = context.getString(if (isCompany) R.string.didit_kyb_editor_contact_email else R.string.didit_kyb_editor_email),
        required = partyRequiresEmail(person, settings),
        maxLength = 254,
    )

    val email = person.email
    // A malformed email replaces any required or too-long message already stored under "email".
    if (!email.isNullOrBlank() && !EMAIL_PATTERN.matches(email.trim())) {
        errors["email"] = context.getString(R.string.didit_kyb_validation_invalid_email)
    }
    if (person.effectiveRoles.isEmpty()) {
        errors["role"] = context.getString(R.string.didit_kyb_validation_invalid_role)
    }

    val ownership = person.ownershipPercent
    // Null fails only when ownership is required, and any given value must be finite and within 0
    // to 100 inclusive: 100.0 passes, 100.5 and NaN fail.
    if ((ownershipRequired && ownership == null) ||
        (ownership != null && (ownership.isNaN() || ownership.isInfinite() || ownership !in 0.0..100.0))
    ) {
        errors["ownership"] = context.getString(R.string.didit_kyb_validation_invalid_ownership)
    }

    check(
        key = "nationality",
        value = person.nationality,
        label = context.getString(
            if (isCompany) R.string.didit_kyb_editor_country_of_incorporation else R.string.didit_kyb_editor_nationality,
        ),
        required = true,
        maxLength = 100,
    )
    if (isCompany) {
        check(
            key = "registrationNumber",
            value = person.registrationNumber,
            label = context.getString(R.string.didit_kyb_editor_registration_number),
            required = false,
            maxLength = 100,
        )
    }

    // Nationality is skipped because it was checked above, and companies also skip position and
    // date of birth.
    fields.forEach { field ->
        if (field.key == "nationality" || (isCompany && field.key in listOf("position", "date_of_birth"))) return@forEach
        // Other keys read customFields and stringify the value with a 255 limit; a missing entry
        // gives null, which fails only when the descriptor is required.
        val (value, maxLength) = when (field.key) {
            "position" -> person.position to 128
            "phone_number" -> person.phoneNumber to 32
            "date_of_birth" -> person.dateOfBirth to 10
            else -> person.customFields?.get(field.key)?.toString() to 255
        }
        check(field.key, value, keyPersonFieldLabel(context, field), field.required, maxLength)
    }
    return errors
}
