/*
 * Maps each proof-of-address document type between its API string, an English label, and Android
 * icon and string resources. Gson reads and writes the constants through their serialized names,
 * while from matches a raw string by value, ignoring case.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName
import me.didit.sdk.R

/**
 * Proof-of-Address document type options.
 * Values: "UTILITY_BILL", "BANK_STATEMENT", "GOVERNMENT_ISSUED_DOCUMENT", "OTHER_POA_DOCUMENT"
 */
enum class POADocumentType(val value: String, val displayName: String) {

    @SerializedName("UTILITY_BILL")
    UTILITY_BILL("UTILITY_BILL", "Utility Bill"),

    @SerializedName("BANK_STATEMENT")
    BANK_STATEMENT("BANK_STATEMENT", "Bank Statement"),

    @SerializedName("GOVERNMENT_ISSUED_DOCUMENT")
    GOVERNMENT_ISSUED_DOCUMENT("GOVERNMENT_ISSUED_DOCUMENT", "Government Issued Document"),

    @SerializedName("OTHER_POA_DOCUMENT")
    OTHER_POA_DOCUMENT("OTHER_POA_DOCUMENT", "Other");

    /** Icon name. */
    val iconName: String
        get() = when (this) {
            UTILITY_BILL -> "house"
            BANK_STATEMENT -> "bank"
            GOVERNMENT_ISSUED_DOCUMENT -> "receipt-text"
            // Government-issued and other documents share the receipt-text icon name, and the
            // drawable below follows the same pairing.
            OTHER_POA_DOCUMENT -> "receipt-text"
        }

    /** Drawable resource ID for the icon. */
    val iconResId: Int
        get() = when (this) {
            UTILITY_BILL -> R.drawable.didit_ic_house
            BANK_STATEMENT -> R.drawable.didit_ic_bank
            GOVERNMENT_ISSUED_DOCUMENT -> R.drawable.didit_ic_receipt_text
            OTHER_POA_DOCUMENT -> R.drawable.didit_ic_receipt_text
        }

    /** Localized string resource for display name. */
    val displayNameResId: Int
        get() = when (this) {
            // Returns a string resource ID so the label can be localized, unlike displayName,
            // which is fixed English text.
            UTILITY_BILL -> R.string.didit_poa_doc_utility_bill
            BANK_STATEMENT -> R.string.didit_poa_doc_bank_statement
            GOVERNMENT_ISSUED_DOCUMENT -> R.string.didit_poa_doc_government_document
            OTHER_POA_DOCUMENT -> R.string.didit_poa_doc_other
        }

    companion object {
        /** Creates a POADocumentType from its API value string (case-insensitive). */
        fun from(value: String): POADocumentType? {
            // Compares against value rather than the constant name, so "bank_statement" yields
            // BANK_STATEMENT, and any unmatched string gives null instead of a default.
            return entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
        }
    }
}
