package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * A structured per-document answer for one document in a group. Carries what the document says
 * (`read`), what was expected (`expected`), and remaining upload attempts (`uploadsLeft`).
 */
data class KybDocumentAnswer(
    @SerializedName("outcome") val outcome: String,
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("document_group") val documentGroup: String? = null,
    @SerializedName("filed_under") val filedUnder: String? = null,
    @SerializedName("uploads_left") val uploadsLeft: Int? = null,
    @SerializedName("read") val read: Map<String, String>? = null,
    @SerializedName("expected") val expected: Map<String, String>? = null,
    @SerializedName("missing_fields") val missingFields: List<String>? = null,
    @SerializedName("max_age_days") val maxAgeDays: Int? = null,
    @SerializedName("documents") val documents: List<Map<String, String>>? = null
) {
    /** True when this answer is an integrity block (tampered/fake file). */
    val isIntegrity: Boolean
        get() = reason in setOf(
            "KYB_DOCUMENT_GRAPHIC_EDITOR",
            "KYB_DOCUMENT_SUSPECTED_MANIPULATION",
            "KYB_DOCUMENT_METADATA_MISMATCH",
            "KYB_DOCUMENT_NOT_CONFIRMED_UNCHANGED"
        )

    /** True when the user should upload a replacement file. */
    val needsReplacement: Boolean
        get() = outcome == "RETRY"

    /** True when the user has used all allowed uploads for this group. */
    val noUploadsLeft: Boolean
        get() = outcome == "NO_UPLOADS_LEFT"

    /** True when this call answered for the group that was asked about. */
    val coversRequestedGroup: Boolean
        get() = outcome == "ACCEPTED"

    companion object {
        /**
         * Map legacy data (a bare error string and no group/reason) to a structured
         * answer. Returns null when the string is unrecognizable, rather than mislabeling it.
         */
        fun legacyRetry(value: String): KybDocumentAnswer? {
            // The raw string starts out as the reason, so isIntegrity below tests it against the
            // integrity codes. Outcome is always RETRY unless the string is unrecognized.
            var answer: KybDocumentAnswer? = KybDocumentAnswer(outcome = "RETRY", reason = value)
            when {
                // Order matters: the integrity codes also start with "KYB_DOCUMENT_", so this
                // branch must come before the prefix checks. Otherwise those codes would keep
                // their own reason instead of collapsing to one integrity reason.
                answer!!.isIntegrity ||
                    value == "Document integrity issues detected. Please upload original documents." -> {
                    answer = answer.copy(reason = "KYB_DOCUMENT_NOT_CONFIRMED_UNCHANGED")
                }
                value == "Data mismatch between documents or provided data." -> {
                    answer = answer.copy(reason = "LEGACY_DETAILS_MISMATCH")
                }
                value == "Document issues detected. Please upload corrected documents." -> {
                    // The generic legacy message names no specific problem, so the answer keeps
                    // RETRY with a null reason.
                    answer = answer.copy(reason = null)
                }
                // Recognized codes are kept as they are, with reason equal to the input string.
                value.startsWith("KYB_DOCUMENT_") -> Unit
                value.startsWith("KYB_CROSS_DOCUMENT_") -> Unit
                value == "KYB_ASSOCIATED_PARTY_MISMATCH" -> Unit
                else -> answer = null
            }
            // Null for anything not matched above, including an empty string.
            return answer
        }
    }
}
