/*
 * Holds the document fields that Gson reads from snake_case JSON keys, and flattens them into an
 * ordered list of name and value pairs. getFields walks the fixed key order in the companion and
 * looks each key up through stringValue. It then appends the extra fields, turned into text and
 * sorted by key. isEmpty rebuilds that whole list on every call. Blank values are dropped at both
 * stages, so every returned value is non-blank, trimmed text.
 */
package me.didit.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Fields extracted from the submitted document.
 *
 * Every field is a nullable String on the wire.
 */
data class DocumentDataReviewExtracted(
    @SerializedName("first_name")      val firstName: String? = null,
    @SerializedName("middle_name")     val middleName: String? = null,
    @SerializedName("last_name")       val lastName: String? = null,
    @SerializedName("date_of_birth")   val dateOfBirth: String? = null,
    @SerializedName("date_of_issue")   val dateOfIssue: String? = null,
    @SerializedName("expiration_date") val expirationDate: String? = null,
    @SerializedName("document_number") val documentNumber: String? = null,
    @SerializedName("personal_number") val personalNumber: String? = null,
    @SerializedName("tax_number")      val taxNumber: String? = null,
    @SerializedName("gender")          val gender: String? = null,
    @SerializedName("address")         val address: String? = null,
    @SerializedName("place_of_birth")  val placeOfBirth: String? = null,
    @SerializedName("nationality")     val nationality: String? = null,
    @SerializedName("marital_status")  val maritalStatus: String? = null,

    /** Additional fields without a fixed slot. */
    @SerializedName("extra_fields")    val extraFields: Map<String, Any>? = null,
) {

    /** One named, non-blank field value. */
    data class Field(val name: String, val value: String)

    /** Non-blank known fields in [fieldOrder], followed by the extras sorted by name. */
    fun getFields(): List<Field> {
        /**
         * Output follows fieldOrder rather than declaration order, so gender comes before address
         * and date_of_issue comes near the end.
         */
        val known = fieldOrder.mapNotNull { name ->
            stringValue(name)?.let { Field(name, it) }
        }
        /**
         * Known fields always come before extras, and nothing removes duplicates, so an extra
         * keyed "first_name" would appear a second time.
         */
        return known + extraFieldList()
    }

    /** True when there is no non-blank field. */
    fun isEmpty(): Boolean = getFields().isEmpty()

    /**
     * A key missing from this when yields null, so a new field needs an entry both here and in
     * fieldOrder.
     */
    private fun stringValue(name: String): String? {
        val raw = when (name) {
            "first_name" -> firstName
            "middle_name" -> middleName
            "last_name" -> lastName
            "date_of_birth" -> dateOfBirth
            "date_of_issue" -> dateOfIssue
            "expiration_date" -> expirationDate
            "document_number" -> documentNumber
            "personal_number" -> personalNumber
            "tax_number" -> taxNumber
            "gender" -> gender
            "address" -> address
            "place_of_birth" -> placeOfBirth
            "nationality" -> nationality
            "marital_status" -> maritalStatus
            else -> null
        }
        // The value is trimmed before the empty check, so "  " is dropped and " Ann " becomes
        // "Ann".
        return raw?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun extraFieldList(): List<Field> {
        // A missing extras map is treated the same as an empty one.
        val extras = extraFields ?: emptyMap()
        return extras
            .mapNotNull { (key, value) ->
                // Strings, numbers and booleans are shown; any other value is skipped.
                val text = when (value) {
                    is String -> value
                    is Number -> readableNumber(value)
                    is Boolean -> value.toString()
                    else -> null
                }?.trim()
                // Nested maps, lists and strings that are blank after trimming all end up null
                // here and are left out.
                if (text.isNullOrEmpty()) null else Field(key, text)
            }
            .sortedBy { it.name }
    }

    /** Whole-number readings shown without a trailing ".0". */
    private fun readableNumber(number: Number): String {
        val asDouble = number.toDouble()
        // For values beyond the Long range, toLong clamps, so the comparison below fails and the
        // plain toString is used.
        val asLong = asDouble.toLong()
        // With 42.0 the two sides match, so the result is "42". With 3.5, toLong gives 3, the
        // sides differ and the result is "3.5". NaN gives "NaN".
        return if (asDouble == asLong.toDouble()) asLong.toString() else number.toString()
    }

    companion object {
        /** Fixed order of the known fields. */
        val fieldOrder = listOf(
            "first_name", "middle_name", "last_name", "date_of_birth",
            "gender", "nationality", "marital_status", "place_of_birth", "address",
            "document_number", "personal_number", "tax_number",
            "date_of_issue", "expiration_date",
        )
    }
}
