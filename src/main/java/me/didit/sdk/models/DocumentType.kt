package me.didit.sdk.models

import android.content.Context
import me.didit.sdk.R

/**
 * Identity document types. [code] is the short code used in `documents_allowed`,
 * `expected_document_types` and uploads; [apiString] is the type's name in API payloads and
 * events; [displayName] is the English label and [stringResId] the localized one.
 */
enum class DocumentType(
    val code: String,
    val apiString: String,
    val displayName: String,
    val stringResId: Int,
    val iconResId: Int,
    val requiresBackScan: Boolean = true,
) {
    PASSPORT(
        "P", "Passport", "Passport", R.string.didit_document_type_passport,
        R.drawable.didit_ic_vf_doc_passport, requiresBackScan = false,
    ),
    DRIVERS_LICENSE(
        "DL", "Driver's License", "Driver's License", R.string.didit_document_type_drivers_license,
        R.drawable.didit_ic_vf_doc_driving_license,
    ),
    ID_CARD(
        "ID", "Identity Card", "ID Card", R.string.didit_document_type_id_card,
        R.drawable.didit_ic_vf_doc_id_card,
    ),
    RESIDENCE_PERMIT(
        "RP", "Residence Permit", "Residence Permit", R.string.didit_document_type_residence_permit,
        R.drawable.didit_ic_vf_doc_residence_permit,
    ),
    HEALTH_INSURANCE_CARD(
        "HIC", "Health Insurance Card", "Health Insurance Card",
        R.string.didit_document_type_health_insurance_card, R.drawable.didit_ic_flow_doc_id_card,
    ),
    TAX_CARD(
        "TC", "Tax Card", "Tax Card", R.string.didit_document_type_tax_card,
        R.drawable.didit_ic_flow_doc_id_card,
    ),
    SOCIAL_SECURITY_CARD(
        "SSC", "Social Security Card", "Social Security Card",
        R.string.didit_document_type_social_security_card, R.drawable.didit_ic_flow_doc_id_card,
    ),
    FIREARM_LICENSE(
        "FIREARM", "Firearm License", "Firearm License", R.string.didit_document_type_firearm_license,
        R.drawable.didit_ic_flow_doc_id_card,
    );

    /**
     * The name this document has in [countryCode], from the string resource
     * `didit_doc_name_<country>_<type>` (e.g. `didit_doc_name_es_id_card`); [displayName] when
     * there is no code or no such resource.
     */
    fun displayName(countryCode: String?, context: Context): String {
        if (countryCode.isNullOrBlank()) return displayName
        val resId = context.resources.getIdentifier(
            "didit_doc_name_${countryCode}_$name".lowercase(), "string", context.packageName,
        )
        return if (resId != 0) context.getString(resId) else displayName
    }

    companion object {
        /** The type with this short [code] ("P", "ID", ...), or null. */
        fun fromCode(code: String): DocumentType? = entries.firstOrNull { it.code == code }

        /** The type named [value] by the API, by [apiString] (any case) or [code]; null if none. */
        fun fromApiString(value: String): DocumentType? =
            entries.firstOrNull { it.apiString.equals(value, ignoreCase = true) || it.code == value }
    }
}
