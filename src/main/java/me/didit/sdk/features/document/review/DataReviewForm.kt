package me.didit.sdk.features.document.review

import com.google.gson.JsonParser
import me.didit.sdk.models.DocumentDataReviewExtracted

/**
 * Pure form data and field categorization for the Document Data Review step.
 */
internal object DataReviewForm {

    const val EXTRA_PREFIX = "extra_fields."

    /** Editable scalar fields rendered as form rows. */
    val SCALAR_FIELDS = listOf(
        "first_name", "middle_name", "last_name", "date_of_birth", "gender",
        "nationality", "marital_status", "place_of_birth", "address",
        "document_number", "personal_number", "tax_number", "date_of_issue", "expiration_date",
    )

    /** Core fields always shown even when empty (so the user can fill them in). */
    val CORE_FIELDS = setOf(
        "first_name", "last_name", "date_of_birth", "document_number", "expiration_date",
    )

    /** Fields holding dates. */
    val DATE_FIELDS = setOf("date_of_birth", "date_of_issue", "expiration_date")

    val GENDER_OPTIONS = listOf("M", "F")
    val MARITAL_OPTIONS = listOf("SINGLE", "MARRIED", "DIVORCED", "WIDOWED")

    /**
     * BE placeholders to drop — a field at its unselected value is rendered as empty
     * (blank selection), not as a concrete "U"/"UNKNOWN" to submit.
     */
    private val UNSELECTED = mapOf("gender" to "U", "marital_status" to "UNKNOWN")

    /** Seed editor values from the API's extracted data: scalar fields as typed keys,
     *  anything else as `extra_fields.<name>`. */
    fun initialValues(extracted: DocumentDataReviewExtracted): Map<String, String> {
        // If a field name repeats in the extracted data, the last value wins.
        val byName = extracted.getFields().associate { it.name to it.value }
        val scalars = buildMap {
            SCALAR_FIELDS.forEach { name ->
                val raw = byName[name].orEmpty()
                // A backend placeholder becomes an empty initial value, so a field the user leaves
                // blank counts as unchanged and is never submitted as "U" or "UNKNOWN".
                put(name, if (raw == UNSELECTED[name]) "" else raw)
            }
        }
        // Extra fields keep their raw value: placeholder stripping applies only to scalars.
        // Because the key sets don't overlap, the merge below never overwrites anything.
        val extras = byName.filterKeys { it !in SCALAR_FIELDS }
            .mapKeys { (name, _) -> EXTRA_PREFIX + name }
        return scalars + extras
    }

    /** Which fields to draw as form rows: scalars that are filled or core, plus
     *  every extra field. */
    fun shownFields(initial: Map<String, String>): List<String> {
        // Rows follow the order of SCALAR_FIELDS, not the order in the API response.
        val scalars = SCALAR_FIELDS.filter { initial[it].orEmpty().isNotEmpty() || it in CORE_FIELDS }
        val extras = initial.keys.filter { it.startsWith(EXTRA_PREFIX) }
        return scalars + extras
    }

    /** True when the user changed this field vs. the original (trimmed compare). */
    fun isChanged(field: String, values: Map<String, String>, initial: Map<String, String>): Boolean =
        values[field].orEmpty().trim() != initial[field].orEmpty().trim()

    /** Build the request body from changed fields only. A cleared field is sent as
     *  null. Changed extras nest under `extra_fields`. */
    fun payload(values: Map<String, String>, initial: Map<String, String>): Map<String, Any?> {
        val out = mutableMapOf<String, Any?>()
        val extras = mutableMapOf<String, Any?>()
        // Only keys present in values are compared, so a field missing from values is never sent.
        values.keys.filter { isChanged(it, values, initial) }.forEach { field ->
            val trimmed = values[field].orEmpty().trim().ifEmpty { null } // blank → null
            if (field.startsWith(EXTRA_PREFIX)) {
                extras[field.removePrefix(EXTRA_PREFIX)] = trimmed
            } else {
                out[field] = trimmed
            }
        }
        // The extra_fields key is added only when at least one extra field changed.
        if (extras.isNotEmpty()) out["extra_fields"] = extras
        return out
    }

    /**
     * Parse an error response body into field-name → server message for the scalar
     * fields only. Array messages are joined with commas; blank messages are dropped.
     */
    fun fieldErrors(body: String?): Map<String, String> {
        // A null body, unparseable text or any non-object JSON all yield an empty map. Errors for
        // extra fields are dropped by the filter below.
        val root = runCatching { JsonParser.parseString(body.orEmpty()) }.getOrNull() ?: return emptyMap()
        if (!root.isJsonObject) return emptyMap()
        return root.asJsonObject.entrySet()
            .filter { it.key in SCALAR_FIELDS }
            .mapNotNull { (key, value) ->
                val message = when {
                    value.isJsonPrimitive -> value.asString
                    // For example, ["too long", "invalid"] becomes "too long, invalid".
                    // Non-primitive elements appear as their JSON text.
                    value.isJsonArray -> value.asJsonArray
                        .joinToString(", ") { el -> if (el.isJsonPrimitive) el.asString else el.toString() }
                    else -> null
                }?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                key to message
            }
            .toMap()
    }
}
