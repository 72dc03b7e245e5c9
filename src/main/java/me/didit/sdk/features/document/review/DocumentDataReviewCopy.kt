/*
 * Maps backend field names and well-known field values of the data-review form to Android string
 * resources, with text fallbacks for anything it cannot map. A label is resolved in three stages:
 * an exact lookup through labelRes (fixed scalar names first, then the known extra-field table),
 * then a script-variant suffix that wraps the base field's label, then the driving-licence class
 * pattern. label takes a formatting callback that receives a resource id and its format arguments,
 * so the caller supplies the resource lookup. valueRes, isCountryCode, isolated and humanize serve
 * value display and fallback text on their own, and the object holds only immutable tables.
 */
package me.didit.sdk.features.document.review

import me.didit.sdk.R

/** Localized labels/values for the data-review form. Labels are the BE field
 *  `name` (snake_case) mapped to string resources. */
internal object DocumentDataReviewCopy {

    /**
     * The known `extra_fields` keys, mapped to string resources.
     */
    private val extraFieldLabels: Map<String, Int> = mapOf(
        "alias" to R.string.didit_data_review_extra_alias,
        "blood_group" to R.string.didit_data_review_extra_blood_group,
        "card_number" to R.string.didit_data_review_extra_card_number,
        "card_serial_number" to R.string.didit_data_review_extra_card_serial_number,
        "cic" to R.string.didit_data_review_extra_cic,
        "copy" to R.string.didit_data_review_extra_copy,
        "department" to R.string.didit_data_review_extra_department,
        "district" to R.string.didit_data_review_extra_district,
        "dl_categories" to R.string.didit_data_review_extra_dl_categories,
        "driver_license_version" to R.string.didit_data_review_extra_driver_license_version,
        "duplicate_count" to R.string.didit_data_review_extra_duplicate_count,
        "emission_number" to R.string.didit_data_review_extra_emission_number,
        "employer" to R.string.didit_data_review_extra_employer,
        "first_issue_date" to R.string.didit_data_review_extra_first_issue_date,
        "first_surname" to R.string.didit_data_review_extra_first_surname,
        "full_name" to R.string.didit_data_review_extra_full_name,
        "identificador_ciudadano" to R.string.didit_data_review_extra_identificador_ciudadano,
        "ine_model" to R.string.didit_data_review_extra_ine_model,
        "locality" to R.string.didit_data_review_extra_locality,
        "municipality" to R.string.didit_data_review_extra_municipality,
        "occupation" to R.string.didit_data_review_extra_occupation,
        "ocr" to R.string.didit_data_review_extra_ocr,
        "owners" to R.string.didit_data_review_extra_owners,
        "passport_file_number" to R.string.didit_data_review_extra_passport_file_number,
        "permit_type" to R.string.didit_data_review_extra_permit_type,
        "place_of_issue" to R.string.didit_data_review_extra_place_of_issue,
        "place_of_issue_department" to R.string.didit_data_review_extra_place_of_issue_department,
        "place_of_issue_district" to R.string.didit_data_review_extra_place_of_issue_district,
        "place_of_issue_municipality" to R.string.didit_data_review_extra_place_of_issue_municipality,
        "profession" to R.string.didit_data_review_extra_profession,
        "province" to R.string.didit_data_review_extra_province,
        "reference_number" to R.string.didit_data_review_extra_reference_number,
        "registration_date" to R.string.didit_data_review_extra_registration_date,
        "second_surname" to R.string.didit_data_review_extra_second_surname,
        "section" to R.string.didit_data_review_extra_section,
        "social_security_number" to R.string.didit_data_review_extra_social_security_number,
        "sponsor" to R.string.didit_data_review_extra_sponsor,
        "state" to R.string.didit_data_review_extra_state,
        "voter_number" to R.string.didit_data_review_extra_voter_number,
    )

    /**
     * Lets a caller test whether a name is in the known extra-field table without exposing the
     * resource ids; the getter returns the map's key set on each read.
     */
    val extraFieldNames: Set<String> get() = extraFieldLabels.keys

    /**
     * Suffixes of secondary-script variants of a field. Their label wraps the
     * label of the base field.
     */
    private val scriptLabels: List<Pair<String, Int>> = listOf(
        "_non_latin" to R.string.didit_data_review_script_non_latin,
        "_latin" to R.string.didit_data_review_script_latin,
    )

    /**
     * Driving-licence class fields: `dl_class_code_<class>_<from|to|notes>`.
     */
    private val licenceClassField = Regex("dl_class_code_(.+)_(from|to|notes)")

    /**
     * Keyed by the regex's second group, which can only be from, to or notes, so the getValue call
     * in label cannot miss for a matched name.
     */
    private val licenceClassLabels: Map<String, Int> = mapOf(
        "from" to R.string.didit_data_review_dl_class_from,
        "to" to R.string.didit_data_review_dl_class_to,
        "notes" to R.string.didit_data_review_dl_class_notes,
    )

    /** String resource for an exact field name, or null when it is not known. */
    fun labelRes(field: String): Int? = when (field) {
        "last_name" -> R.string.didit_data_review_field_last_name
        "first_name" -> R.string.didit_data_review_field_first_name
        "middle_name" -> R.string.didit_data_review_field_middle_name
        "date_of_birth" -> R.string.didit_data_review_field_date_of_birth
        "document_number" -> R.string.didit_data_review_field_document_number
        "expiration_date" -> R.string.didit_data_review_field_expiration_date
        "gender" -> R.string.didit_data_review_field_gender
        "nationality" -> R.string.didit_data_review_field_nationality
        "address" -> R.string.didit_data_review_field_address
        "personal_number" -> R.string.didit_data_review_field_personal_number
        "place_of_birth" -> R.string.didit_data_review_field_place_of_birth
        "date_of_issue" -> R.string.didit_data_review_field_date_of_issue
        "tax_number" -> R.string.didit_data_review_field_tax_number
        "marital_status" -> R.string.didit_data_review_field_marital_status
        else -> extraFieldLabels[field]
    }

    /**
     * Returns a localized label, or null when no stage recognizes the name, which leaves any
     * fallback to the caller.
     */
    fun label(field: String, string: (Int, args: Array<out Any>) -> String): String? {
        // Exact names are checked first, so a known field whose name happens to end in a script
        // suffix is never split.
        labelRes(field)?.let { return string(it, emptyArray()) }
        // "_non_latin" must be checked before "_latin", because any name ending in "_non_latin"
        // also ends in "_latin"; in the other order "first_name_non_latin" would be cut to
        // "first_name_non", which has no label, and the result would be null.
        scriptLabels.forEach { (suffix, stringRes) ->
            if (field.endsWith(suffix)) {
                // The recursion resolves the base name by the same rules, so a nested suffix or a
                // licence-class base also works. If the base is unknown, the whole label is null
                // rather than a partial label.
                val base = label(field.removeSuffix(suffix), string) ?: return null
                // The base label is passed as the single format argument of the script resource,
                // which wraps it.
                return string(stringRes, arrayOf(base))
            }
        }
        // matchEntire requires the whole name to fit the pattern. For example,
        // "dl_class_code_b_from" gives class "b" and facet "from". Because (.+) is greedy,
        // "dl_class_code_c1_e_to" gives class "c1_e".
        val match = licenceClassField.matchEntire(field) ?: return null
        val (classCode, facet) = match.destructured
        // The class code is uppercased for display, so "b" is shown as "B".
        return string(licenceClassLabels.getValue(facet), arrayOf(classCode.uppercase()))
    }

    /** String resource for a well-known value, keyed by field; null otherwise. */
    fun valueRes(field: String, value: String): Int? {
        // Uppercasing makes the match case-insensitive, so "m" and "M" both map to the male label.
        val v = value.uppercase()
        // Only gender and marital_status have value resources; any other field, or any unlisted
        // value, gives null.
        return when (field) {
            "gender" -> when (v) {
                "M" -> R.string.didit_data_review_gender_male
                "F" -> R.string.didit_data_review_gender_female
                else -> null
            }
            "marital_status" -> when (v) {
                "SINGLE" -> R.string.didit_data_review_marital_single
                "MARRIED" -> R.string.didit_data_review_marital_married
                "DIVORCED" -> R.string.didit_data_review_marital_divorced
                "WIDOWED" -> R.string.didit_data_review_marital_widowed
                else -> null
            }
            else -> null
        }
    }

    /** True for a three-letter nationality code. */
    fun isCountryCode(field: String, value: String): Boolean =
        field == "nationality" && value.length == 3

    /**
     * Wraps a value in Unicode First-Strong Isolate marks (U+2068 … U+2069) so it
     * keeps its own direction and the punctuation around it resolves correctly.
     */
    fun isolated(value: String): String = "\u2068$value\u2069"

    /** Readable fallback for an unmapped `snake_case` BE field name. */
    fun humanize(field: String): String {
        // Each underscore becomes a space and the outer spaces are trimmed, so "_place_of_issue"
        // becomes "place of issue" and then "Place of issue".
        val spaced = field.replace('_', ' ').trim()
        // A name made only of underscores or whitespace trims to empty, and the raw name is
        // returned instead of an empty label.
        if (spaced.isEmpty()) return field
        return spaced.replaceFirstChar { it.uppercase() }
    }
}
