/*
 * Builds the rejection screen copy from a KybDocumentAnswer in one pass. There are two early
 * exits, for exhausted uploads and for integrity failures. Otherwise it grows a list of localized
 * fact paragraphs, picks a title keyed by the reason, adds at most one closing paragraph chosen by
 * the reason and the facts gathered, and picks an action label. The paragraphs are then
 * deduplicated and joined with blank lines.
 */
package me.didit.sdk.features.kyb

import android.content.Context
import androidx.annotation.StringRes
import me.didit.sdk.R
import me.didit.sdk.features.kyb.components.REQUIREMENT_FIELD_LABELS
import me.didit.sdk.features.kyb.components.documentAgeDescription
import me.didit.sdk.models.kyb.KybDocumentAnswer

// Title, description and action copy shown when a document upload comes back rejected: the
// rejection reason turned into plain words about the saved documents, followed by the read and
// expected values of each required fact, the missing fields, and the reason's own sentence.
internal data class KybDocumentAnswerContent(val title: String, val description: String, val action: String) {

    companion object {
        fun from(context: Context, answer: KybDocumentAnswer): KybDocumentAnswerContent {
            fun text(res: Int, vararg args: Any): String = context.getString(res, *args)
            // The action defaults to the upload-another label; only the two early exits pass a
            // different one here.
            fun result(title: Int, description: String, action: Int = R.string.didit_kyb_answer_upload_another): KybDocumentAnswerContent =
                KybDocumentAnswerContent(text(title), description, text(action))

            // Out of uploads: nothing left to fix, so only offer to continue.
            if (answer.noUploadsLeft) return result(
                R.string.didit_kyb_answer_no_uploads_title,
                text(R.string.didit_kyb_answer_no_uploads_description_generic),
                R.string.didit_common_continue,
            )

            // Integrity failure: show SDK-owned replacement guidance and ask for the original.
            if (answer.isIntegrity) return result(
                R.string.didit_kyb_answer_unchanged_title,
                text(R.string.didit_kyb_answer_unchanged_description),
                R.string.didit_kyb_answer_upload_original,
            )

            val labels = REQUIREMENT_FIELD_LABELS
            val facts = mutableListOf<String>()
            // Walks REQUIREMENT_FIELD_LABELS rather than the values map, so facts follow the label
            // order and fields without a label are dropped, along with blank or absent values.
            // Each value is wrapped in Unicode first-strong isolate marks so its text direction
            // does not disturb the surrounding sentence.
            fun addFacts(values: Map<String, String>?, @StringRes factLabel: Int) {
                labels.forEach { (field, @StringRes label) ->
                    val value = values?.get(field)?.takeIf { it.isNotBlank() } ?: return@forEach
                    facts += text(factLabel, text(label), "\u2068$value\u2069")
                }
            }
            addFacts(answer.read, R.string.didit_kyb_answer_facts_read)
            addFacts(answer.expected, R.string.didit_kyb_answer_facts_expected)
            // Values read from each saved document.
            answer.documents.orEmpty().forEach { addFacts(it, R.string.didit_kyb_answer_facts_read) }
            // Field names are deduplicated before labelling, and names with no label vanish, so
            // missing can be empty even when missingFields is not.
            val missing = answer.missingFields.orEmpty().distinct().mapNotNull { labels[it] }.map { text(it) }
            if (missing.isNotEmpty()) facts += text(R.string.didit_kyb_answer_facts_missing, missing.joinToString(", "))
            // Unknown reasons keep the generic title.
            val titleRes = when (answer.reason) {
                "KYB_ASSOCIATED_PARTY_MISMATCH",
                "KYB_DOCUMENT_INCORPORATION_DATE_MISMATCH",
                "KYB_DOCUMENT_ASSOCIATED_PARTY_MISMATCH",
                "LEGACY_DETAILS_MISMATCH" -> R.string.didit_kyb_answer_details_title
                "KYB_DOCUMENT_ADDRESS_MISMATCH" -> R.string.didit_kyb_answer_address_title
                "KYB_DOCUMENT_NAME_MISMATCH" -> R.string.didit_kyb_answer_name_title
                "KYB_DOCUMENT_REG_NUMBER_MISMATCH" -> R.string.didit_kyb_answer_reg_number_title
                "KYB_CROSS_DOCUMENT_MISMATCH",
                "KYB_DOCUMENT_CROSS_DOCUMENT_MISMATCH" -> R.string.didit_kyb_answer_disagree_title
                "KYB_DOCUMENT_MISSING_REQUIRED_FIELD" -> {
                    val reg = answer.missingFields.orEmpty()
                    // The registration-number title is used only when every missing field is
                    // registration_number or tax_number: [tax_number] gets it, while [tax_number,
                    // address] falls back to not-accepted. The isNotEmpty check is needed because
                    // all() is true on an empty list.
                    if (reg.isNotEmpty() && reg.all { it == "registration_number" || it == "tax_number" })
                        R.string.didit_kyb_answer_missing_reg_number_title else R.string.didit_kyb_answer_not_accepted_title
                }
                "KYB_DOCUMENT_EXPIRED" -> R.string.didit_kyb_answer_too_old_title
                else -> R.string.didit_kyb_answer_not_accepted_title
            }
            // Expiry appends the read issue date, the allowed age when maxAgeDays is set, and a
            // fix hint. Because it is tested first, the closing-paragraph branches below never
            // apply to it.
            val isExpiry = answer.reason == "KYB_DOCUMENT_EXPIRED"
            if (isExpiry) {
                answer.read?.get("issue_date")?.takeIf { it.isNotBlank() }?.let { date ->
                    facts += text(R.string.didit_kyb_answer_too_old_read, "\u2068$date\u2069")
                }
                answer.maxAgeDays?.let { facts += documentAgeDescription(context, it) }
                facts += text(R.string.didit_kyb_answer_too_old_fix)
            }
            else if (titleRes == R.string.didit_kyb_answer_disagree_title)
                facts += text(R.string.didit_kyb_answer_disagree_description)
            else if (facts.isEmpty()) facts += text(R.string.didit_kyb_answer_not_accepted_description)
            else if (missing.isEmpty()) facts += text(R.string.didit_kyb_answer_facts_fix)
            // distinct keeps the first occurrence, so a value read both in answer.read and in a
            // saved document is shown once.
            val unique = facts.distinct()
            return result(titleRes, unique.joinToString("\n\n"),
                when {
                    isExpiry -> R.string.didit_kyb_answer_upload_recent
                    else -> R.string.didit_kyb_answer_upload_another
                })
        }
    }
}
