/*
 * Maps each FeatureType to the icons and strings used when a verification flow presents its
 * checks, and builds localized row and retry copy from them during composition. The three resource
 * getters are `when` expressions with no `else`, so a new enum entry does not compile until each
 * getter handles it. The composable functions resolve text with `stringResource`, so they can only
 * run inside composition. `repeatCopy` falls back to `stepWords` for features that have no repeat
 * strings of their own. `stepWords` and the face branch of `welcomeRow` both fill the same counter
 * string with the node's index and total.
 */
package me.didit.sdk.ui.flow

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.ui.components.localizedLabel

// Resolves the shared copy for presented feature rows.

// Fallback ownership threshold for the key-people row when none is provided.
private const val DEFAULT_UBO_THRESHOLD = 25

/** List/status icon for a rendered feature row. */
val FeatureType.flowIcon: Int
    get() = when (this) {
        FeatureType.ID_VERIFICATION -> R.drawable.didit_ic_flow_doc_id_card
        FeatureType.NFC -> R.drawable.didit_ic_flow_mod_nfc
        FeatureType.FACE, FeatureType.LIVENESS, FeatureType.FACE_MATCH -> R.drawable.didit_ic_flow_scan_face
        FeatureType.AGE_ESTIMATION -> R.drawable.didit_ic_flow_mod_age_estimation
        FeatureType.PHONE, FeatureType.PHONE_VERIFICATION -> R.drawable.didit_ic_flow_smartphone
        FeatureType.EMAIL, FeatureType.EMAIL_VERIFICATION -> R.drawable.didit_ic_flow_mail
        FeatureType.PROOF_OF_ADDRESS -> R.drawable.didit_ic_flow_mod_proof_of_address
        FeatureType.DOCUMENT_AI -> R.drawable.didit_ic_flow_file_search
        FeatureType.QUESTIONNAIRE -> R.drawable.didit_ic_flow_mod_questionnaire
        FeatureType.GEOLOCATION -> R.drawable.didit_ic_flow_map_pin
        FeatureType.BANK_VERIFICATION -> R.drawable.didit_ic_flow_landmark
        FeatureType.SIGNATURE -> R.drawable.didit_ic_flow_signature
        // The company-level KYB checks share the building icon with business verification, while
        // key people and company documents each get their own icon.
        FeatureType.BUSINESS_VERIFICATION, FeatureType.KYB_REGISTRY, FeatureType.KYB_COMPANY_AML ->
            R.drawable.didit_ic_flow_building
        FeatureType.KYB_KEY_PEOPLE -> R.drawable.didit_ic_flow_users
        FeatureType.KYB_DOCUMENTS -> R.drawable.didit_ic_flow_file_text
        // These four features share the generic shield icon, yet `stepWord` and `dataItem` return
        // null for the same four.
        FeatureType.UNKNOWN, FeatureType.DATABASE_VALIDATION, FeatureType.AML,
        FeatureType.IP_ANALYSIS -> R.drawable.didit_ic_flow_shield_check
    }

/** Numbered-step word, or null when the feature has none. */
val FeatureType.stepWord: Int?
    get() = when (this) {
        FeatureType.ID_VERIFICATION -> R.string.didit_flow_step_id
        FeatureType.NFC -> R.string.didit_flow_step_chip
        FeatureType.FACE, FeatureType.LIVENESS, FeatureType.FACE_MATCH -> R.string.didit_flow_step_selfie
        FeatureType.AGE_ESTIMATION -> R.string.didit_flow_step_age
        FeatureType.PHONE, FeatureType.PHONE_VERIFICATION -> R.string.didit_flow_step_phone
        FeatureType.EMAIL, FeatureType.EMAIL_VERIFICATION -> R.string.didit_flow_step_email
        FeatureType.PROOF_OF_ADDRESS -> R.string.didit_flow_step_address
        FeatureType.DOCUMENT_AI -> R.string.didit_flow_step_documents
        FeatureType.QUESTIONNAIRE -> R.string.didit_flow_step_form
        FeatureType.GEOLOCATION -> R.string.didit_flow_step_location
        FeatureType.BANK_VERIFICATION -> R.string.didit_flow_step_bank
        FeatureType.SIGNATURE -> R.string.didit_flow_step_signature
        FeatureType.BUSINESS_VERIFICATION, FeatureType.KYB_REGISTRY,
        FeatureType.KYB_COMPANY_AML -> R.string.didit_flow_step_company
        FeatureType.KYB_KEY_PEOPLE -> R.string.didit_flow_step_key_people
        FeatureType.KYB_DOCUMENTS -> R.string.didit_flow_step_company_documents
        // A null here makes `stepWords` return null, and for a single-use node `repeatCopy` then
        // falls back to the localized label.
        FeatureType.UNKNOWN, FeatureType.DATABASE_VALIDATION, FeatureType.AML,
        FeatureType.IP_ANALYSIS -> null
    }

/** Numbered-step word, with an iteration counter when the node repeats; null when the feature has no step word. */
@Composable
fun stepWords(position: NodePosition?): String? {
    // A null position, or one with no feature, yields no step text at all.
    val feature = position?.feature ?: return null
    // A total of 0 or 1 means the node does not repeat, so the plain step word is resolved with no
    // counter, or null is returned when the feature has none.
    if (position.total <= 1) return feature.stepWord?.let { stringResource(it) }
    // For repeated nodes, ID_VERIFICATION and SIGNATURE switch to strings separate from their
    // single-use step words. All other features reuse `stepWord`, and a null there returns null
    // from the whole function through the non-local `return`.
    val word = when (feature) {
        FeatureType.ID_VERIFICATION -> R.string.didit_flow_step_document
        FeatureType.SIGNATURE -> R.string.didit_flow_step_signature_node
        else -> feature.stepWord ?: return null
    }
    // The counter string receives the resolved word, the index and the total. For the second of
    // three ID nodes, that is the document word, 2 and 3.
    return stringResource(R.string.didit_flow_counter, stringResource(word), position.index, position.total)
}

/**
 * Builds the title and body of a feature row on the welcome list. `selfieOnly` is read only by the
 * face and liveness branch, `position` only by the ID and face branches, and `uboThreshold` only
 * by the key-people branch.
 */
@Composable
fun welcomeRow(
    feature: FeatureType,
    selfieOnly: Boolean,
    position: NodePosition?,
    uboThreshold: Int?,
): WelcomeRow = when (feature) {
    // A missing position counts as index 1. The first or only ID node gets the plain title, and
    // any later node, such as index 2, gets the "another" title.
    FeatureType.ID_VERIFICATION -> WelcomeRow(
        title = stringResource(
            if ((position?.index ?: 1) > 1) R.string.didit_flow_row_another_id_title
            else R.string.didit_flow_row_id_title,
        ),
        text = stringResource(R.string.didit_flow_row_id_text),
    )
    // FACE_MATCH is not listed here, so it takes the label fallback in the `else` branch, even
    // though it shares the selfie icon and step word.
    FeatureType.FACE, FeatureType.LIVENESS -> {
        val body = stringResource(
            if (selfieOnly) R.string.didit_flow_row_selfie_only_text
            else R.string.didit_flow_row_selfie_text,
        )
        // Only a known position with a total above 1 gets the counter title. The body follows
        // `selfieOnly` in both cases.
        if (position != null && position.total > 1) {
            WelcomeRow(
                title = stringResource(
                    R.string.didit_flow_counter,
                    stringResource(R.string.didit_flow_step_selfie),
                    position.index,
                    position.total,
                ),
                text = body,
            )
        } else {
            WelcomeRow(
                title = stringResource(
                    if (selfieOnly) R.string.didit_flow_row_selfie_only_title
                    else R.string.didit_flow_row_selfie_title,
                ),
                text = body,
            )
        }
    }
    FeatureType.PHONE, FeatureType.PHONE_VERIFICATION -> WelcomeRow(
        stringResource(R.string.didit_flow_row_phone_title),
        stringResource(R.string.didit_flow_row_phone_text),
    )
    FeatureType.EMAIL, FeatureType.EMAIL_VERIFICATION -> WelcomeRow(
        stringResource(R.string.didit_flow_row_email_title),
        stringResource(R.string.didit_flow_row_email_text),
    )
    FeatureType.PROOF_OF_ADDRESS -> WelcomeRow(
        stringResource(R.string.didit_flow_row_address_title),
        stringResource(R.string.didit_flow_row_address_text),
    )
    FeatureType.QUESTIONNAIRE -> WelcomeRow(
        stringResource(R.string.didit_flow_row_questions_title),
        stringResource(R.string.didit_flow_row_questions_text),
    )
    FeatureType.BANK_VERIFICATION -> WelcomeRow(
        stringResource(R.string.didit_flow_row_bank_title),
        stringResource(R.string.didit_flow_row_bank_text),
    )
    FeatureType.BUSINESS_VERIFICATION, FeatureType.KYB_REGISTRY, FeatureType.KYB_COMPANY_AML -> WelcomeRow(
        stringResource(R.string.didit_flow_row_company_title),
        stringResource(R.string.didit_flow_row_company_text),
    )
    // When no threshold is provided, 25 is passed as the format argument of the body text.
    FeatureType.KYB_KEY_PEOPLE -> WelcomeRow(
        stringResource(R.string.didit_flow_row_key_people_title),
        stringResource(R.string.didit_flow_row_key_people_text, uboThreshold ?: DEFAULT_UBO_THRESHOLD),
    )
    FeatureType.KYB_DOCUMENTS -> WelcomeRow(
        stringResource(R.string.didit_flow_row_company_documents_title),
        stringResource(R.string.didit_flow_row_company_documents_text),
    )
    else -> WelcomeRow(feature.localizedLabel(), null)
}

/** Information-card data item for the feature, or null when it has none. */
val FeatureType.dataItem: Int?
    get() = when (this) {
        // NFC shares the ID data item, and AGE_ESTIMATION shares the selfie item on the next
        // branch.
        FeatureType.ID_VERIFICATION, FeatureType.NFC -> R.string.didit_flow_data_item_id
        FeatureType.FACE, FeatureType.LIVENESS, FeatureType.FACE_MATCH,
        FeatureType.AGE_ESTIMATION -> R.string.didit_flow_data_item_selfie
        FeatureType.PHONE, FeatureType.PHONE_VERIFICATION -> R.string.didit_flow_data_item_phone
        FeatureType.EMAIL, FeatureType.EMAIL_VERIFICATION -> R.string.didit_flow_data_item_email
        FeatureType.PROOF_OF_ADDRESS -> R.string.didit_flow_data_item_address
        FeatureType.DOCUMENT_AI -> R.string.didit_flow_data_item_documents
        FeatureType.QUESTIONNAIRE -> R.string.didit_flow_data_item_answers
        FeatureType.GEOLOCATION -> R.string.didit_flow_data_item_location
        FeatureType.BANK_VERIFICATION -> R.string.didit_flow_data_item_bank
        FeatureType.SIGNATURE -> R.string.didit_flow_data_item_signature
        // All five KYB-related features collapse to one company item, unlike `stepWord`, which
        // gives key people and company documents their own words.
        FeatureType.BUSINESS_VERIFICATION, FeatureType.KYB_REGISTRY, FeatureType.KYB_COMPANY_AML,
        FeatureType.KYB_KEY_PEOPLE, FeatureType.KYB_DOCUMENTS -> R.string.didit_flow_data_item_company
        FeatureType.UNKNOWN, FeatureType.DATABASE_VALIDATION, FeatureType.AML,
        FeatureType.IP_ANALYSIS -> null
    }

/** Title and body for the retry screen of a repeated check. */
@Composable
fun repeatCopy(
    feature: FeatureType,
    appName: String,
    formName: String?,
    position: NodePosition,
): RepeatCopy {
    // Most branches yield a pair of resource IDs that are resolved together at the end. The
    // questionnaire and `else` branches return early because their titles come from runtime
    // values.
    val (title, body) = when (feature) {
        FeatureType.ID_VERIFICATION -> R.string.didit_flow_repeat_id_title to R.string.didit_flow_repeat_id_text
        FeatureType.FACE, FeatureType.LIVENESS, FeatureType.FACE_MATCH,
        FeatureType.AGE_ESTIMATION -> R.string.didit_flow_repeat_selfie_title to R.string.didit_flow_repeat_selfie_text
        FeatureType.PHONE, FeatureType.PHONE_VERIFICATION -> R.string.didit_flow_repeat_phone_title to R.string.didit_flow_repeat_phone_text
        FeatureType.EMAIL, FeatureType.EMAIL_VERIFICATION -> R.string.didit_flow_repeat_email_title to R.string.didit_flow_repeat_email_text
        FeatureType.PROOF_OF_ADDRESS -> R.string.didit_flow_repeat_address_title to R.string.didit_flow_repeat_address_text
        FeatureType.DOCUMENT_AI -> R.string.didit_flow_repeat_documents_title to R.string.didit_flow_repeat_documents_text
        FeatureType.QUESTIONNAIRE -> {
            // A null or blank form name, for example "  ", falls back to the generic title. Any
            // other name becomes the format argument of the named title.
            val title = formName?.takeIf { it.isNotBlank() }?.let {
                stringResource(R.string.didit_flow_repeat_form_title, it)
            } ?: stringResource(R.string.didit_flow_repeat_form_title_generic)
            // Unlike the shared path below, the questionnaire title never receives `appName`; only
            // the body does.
            return RepeatCopy(title, stringResource(R.string.didit_flow_repeat_form_text, appName))
        }
        FeatureType.GEOLOCATION -> R.string.didit_flow_repeat_location_title to R.string.didit_flow_repeat_location_text
        FeatureType.BANK_VERIFICATION -> R.string.didit_flow_repeat_bank_title to R.string.didit_flow_repeat_bank_text
        FeatureType.SIGNATURE -> R.string.didit_flow_repeat_signature_title to R.string.didit_flow_repeat_signature_text
        FeatureType.BUSINESS_VERIFICATION, FeatureType.KYB_REGISTRY,
        FeatureType.KYB_COMPANY_AML -> R.string.didit_flow_repeat_company_title to R.string.didit_flow_repeat_company_text
        else -> {
            // Features with no repeat strings here, such as NFC, KYB_KEY_PEOPLE or KYB_DOCUMENTS,
            // take their title from `stepWords`, which adds the counter when the node repeats.
            // UNKNOWN, DATABASE_VALIDATION, AML and IP_ANALYSIS have no step word, so they use the
            // localized label.
            val title = stepWords(position) ?: feature.localizedLabel()
            return RepeatCopy(title, stringResource(R.string.didit_flow_repeat_other_text, appName))
        }
    }
    // Every paired body string is formatted with `appName`, while the paired title is resolved
    // with no arguments.
    return RepeatCopy(stringResource(title), stringResource(body, appName))
}
