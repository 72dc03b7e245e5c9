package me.didit.sdk.core.utils

import android.content.Context
import androidx.annotation.StringRes
import me.didit.sdk.R
import kotlin.text.Regex

/**
 * Utility object for mapping API error keys to localized human-readable messages.
 * Error messages are configured in string resources for easy customization and localization.
 */
object ErrorMapping {

    /**
     * Error configuration containing titleResId and descriptionResId for string resources.
     */
    private data class ErrorConfig(
        @StringRes val titleResId: Int,
        @StringRes val descriptionResId: Int
    )

    /**
     * Pattern to detect technical error codes (e.g., SOME_ERROR_KEY).
     * Used to decide whether to hide or show the error message.
     */
    private val apiKeyPattern = Regex("^[A-Z][A-Z0-9_]+$")

    /**
     * Mapping of API error keys to localized titles and descriptions.
     */
    private val mapping: Map<String, ErrorConfig> = mapOf(
        // Document Errors
        "COULD_NOT_DETECT_DOCUMENT_TYPE" to ErrorConfig(
            titleResId = R.string.didit_error_document_type_not_detected,
            descriptionResId = R.string.didit_error_document_type_not_detected
        ),
        "COULD_NOT_RECOGNIZE_DOCUMENT" to ErrorConfig(
            titleResId = R.string.didit_error_data_extraction_failed,
            descriptionResId = R.string.didit_error_data_extraction_failed
        ),
        "DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION" to ErrorConfig(
            titleResId = R.string.didit_error_document_not_allowed,
            descriptionResId = R.string.didit_error_document_not_allowed
        ),
        "DOCUMENT_EXPIRED" to ErrorConfig(
            titleResId = R.string.didit_error_document_expired,
            descriptionResId = R.string.didit_error_document_expired
        ),
        "INVALID_DOCUMENT_TYPE" to ErrorConfig(
            titleResId = R.string.didit_error_invalid_document,
            descriptionResId = R.string.didit_error_invalid_document
        ),
        "Invalid document" to ErrorConfig(
            titleResId = R.string.didit_error_invalid_document,
            descriptionResId = R.string.didit_error_invalid_document
        ),
        "BARCODE_NOT_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_barcode_not_detected,
            descriptionResId = R.string.didit_error_barcode_not_detected
        ),
        "QR_NOT_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_qr_not_detected,
            descriptionResId = R.string.didit_error_qr_not_detected
        ),
        "MRZ_NOT_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_mrz_not_detected,
            descriptionResId = R.string.didit_error_mrz_not_detected
        ),
        "MRZ_VALIDATION_FAILED" to ErrorConfig(
            titleResId = R.string.didit_error_could_not_read_data,
            descriptionResId = R.string.didit_error_could_not_read_data
        ),
        "DOCUMENT_NUMBER_NOT_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_document_number_not_detected,
            descriptionResId = R.string.didit_error_document_number_not_detected
        ),
        "INVALID_DATE" to ErrorConfig(
            titleResId = R.string.didit_error_invalid_date,
            descriptionResId = R.string.didit_error_invalid_date
        ),
        "UNABLE_TO_EXTRACT_ISSUE_DATE" to ErrorConfig(
            titleResId = R.string.didit_error_invalid_document,
            descriptionResId = R.string.didit_error_invalid_document
        ),
        "FUTURE_ISSUE_DATE" to ErrorConfig(
            titleResId = R.string.didit_error_invalid_document,
            descriptionResId = R.string.didit_error_invalid_document
        ),
        "PORTRAIT_IMAGE_NOT_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_portrait_not_detected,
            descriptionResId = R.string.didit_error_portrait_not_detected
        ),

        // Proof of Address Errors
        "POA_DOCUMENT_EXPIRED" to ErrorConfig(
            titleResId = R.string.didit_error_poa_document_expired,
            descriptionResId = R.string.didit_error_poa_document_expired_desc
        ),
        "POA_DOCUMENT_NOT_SUPPORTED" to ErrorConfig(
            titleResId = R.string.didit_error_poa_document_not_supported,
            descriptionResId = R.string.didit_error_poa_document_not_supported_desc
        ),
        "POA_DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION" to ErrorConfig(
            titleResId = R.string.didit_error_poa_document_not_supported,
            descriptionResId = R.string.didit_error_poa_document_not_supported_desc
        ),
        "POA_COUNTRY_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            titleResId = R.string.didit_error_poa_country_mismatch,
            descriptionResId = R.string.didit_error_poa_country_mismatch_desc
        ),
        "MISSING_ADDRESS_INFORMATION" to ErrorConfig(
            titleResId = R.string.didit_error_poa_missing_address,
            descriptionResId = R.string.didit_error_poa_missing_address_desc
        ),
        "POA_NAME_NOT_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_invalid_document,
            descriptionResId = R.string.didit_error_invalid_document
        ),
        "UNSUPPORTED_DOCUMENT_LANGUAGE" to ErrorConfig(
            titleResId = R.string.didit_error_poa_unsupported_language,
            descriptionResId = R.string.didit_error_poa_unsupported_language_desc
        ),

        // Image/Document Quality Errors
        "IMAGE_TOO_BLURRY" to ErrorConfig(
            titleResId = R.string.didit_error_image_too_blurry,
            descriptionResId = R.string.didit_error_image_too_blurry_desc
        ),
        "IMAGE_TOO_DARK" to ErrorConfig(
            titleResId = R.string.didit_error_image_too_dark,
            descriptionResId = R.string.didit_error_image_too_dark_desc
        ),
        "IMAGE_TOO_BRIGHT" to ErrorConfig(
            titleResId = R.string.didit_error_image_too_bright,
            descriptionResId = R.string.didit_error_image_too_bright_desc
        ),
        "IMAGE_RESOLUTION_TOO_LOW" to ErrorConfig(
            titleResId = R.string.didit_error_image_resolution_too_low,
            descriptionResId = R.string.didit_error_image_resolution_too_low_desc
        ),
        "DOCUMENT_NOT_FULLY_VISIBLE" to ErrorConfig(
            titleResId = R.string.didit_error_document_not_fully_visible,
            descriptionResId = R.string.didit_error_document_not_fully_visible_desc
        ),
        "IMAGE_QUALITY_TOO_LOW" to ErrorConfig(
            titleResId = R.string.didit_error_image_quality_too_low,
            descriptionResId = R.string.didit_error_image_quality_too_low_desc
        ),
        "FRONT_SIDE_UPLOADED_WHEN_BACK_EXPECTED" to ErrorConfig(
            titleResId = R.string.didit_error_wrong_side_scanned,
            descriptionResId = R.string.didit_error_wrong_side_scanned
        ),

        // Age/Expiration Validation Errors
        "MINIMUM_AGE_NOT_MET" to ErrorConfig(
            titleResId = R.string.didit_error_minimum_age_not_met,
            descriptionResId = R.string.didit_error_minimum_age_not_met_desc
        ),
        "MAXIMUM_AGE_EXCEEDED" to ErrorConfig(
            titleResId = R.string.didit_error_maximum_age_exceeded,
            descriptionResId = R.string.didit_error_maximum_age_exceeded_desc
        ),
        "EXPIRATION_DATE_NOT_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_expiration_date_not_detected,
            descriptionResId = R.string.didit_error_expiration_date_not_detected_desc
        ),
        "BARCODE_VALIDATION_FAILED" to ErrorConfig(
            titleResId = R.string.didit_error_barcode_validation_failed,
            descriptionResId = R.string.didit_error_barcode_validation_failed_desc
        ),
        "QR_VALIDATION_FAILED" to ErrorConfig(
            titleResId = R.string.didit_error_qr_validation_failed,
            descriptionResId = R.string.didit_error_qr_validation_failed_desc
        ),

        // Data Extraction Errors
        "NAME_NOT_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_name_not_detected,
            descriptionResId = R.string.didit_error_name_not_detected_desc
        ),
        "DATE_OF_BIRTH_NOT_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_date_of_birth_not_detected,
            descriptionResId = R.string.didit_error_date_of_birth_not_detected_desc
        ),
        "DOCUMENT_SIDES_MISMATCH" to ErrorConfig(
            titleResId = R.string.didit_error_document_sides_mismatch,
            descriptionResId = R.string.didit_error_document_sides_mismatch_desc
        ),

        // Data Consistency Errors
        "DOCUMENT_OCCLUSION_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_document_occlusion_detected,
            descriptionResId = R.string.didit_error_document_occlusion_detected_desc
        ),
        "FULL_NAME_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            titleResId = R.string.didit_error_full_name_mismatch,
            descriptionResId = R.string.didit_error_full_name_mismatch_desc
        ),
        "GENDER_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            titleResId = R.string.didit_error_gender_mismatch,
            descriptionResId = R.string.didit_error_gender_mismatch_desc
        ),
        "DOB_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            titleResId = R.string.didit_error_dob_mismatch,
            descriptionResId = R.string.didit_error_dob_mismatch_desc
        ),
        "COUNTRY_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            titleResId = R.string.didit_error_country_mismatch,
            descriptionResId = R.string.didit_error_country_mismatch_desc
        ),
        "NATIONALITY_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            titleResId = R.string.didit_error_nationality_mismatch,
            descriptionResId = R.string.didit_error_nationality_mismatch_desc
        ),
        "IDENTIFICATION_NUMBER_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            titleResId = R.string.didit_error_id_number_mismatch,
            descriptionResId = R.string.didit_error_id_number_mismatch_desc
        ),

        // Face/Liveness Errors
        "LOW_LIVENESS_SCORE" to ErrorConfig(
            titleResId = R.string.didit_error_low_liveness_score,
            descriptionResId = R.string.didit_error_low_liveness_score_desc
        ),
        "NO_FACE_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_no_face_detected,
            descriptionResId = R.string.didit_error_no_face_detected_desc
        ),
        "LOW_FACE_MATCH_SIMILARITY" to ErrorConfig(
            titleResId = R.string.didit_error_low_face_match,
            descriptionResId = R.string.didit_error_low_face_match_desc
        ),
        "LOW_FACE_QUALITY" to ErrorConfig(
            titleResId = R.string.didit_error_low_face_quality,
            descriptionResId = R.string.didit_error_low_face_quality_desc
        ),
        "HIGH_FACE_OCCLUSION" to ErrorConfig(
            titleResId = R.string.didit_error_high_face_occlusion,
            descriptionResId = R.string.didit_error_high_face_occlusion_desc
        ),
        "SCREEN_CAPTURE_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_screen_capture_detected,
            descriptionResId = R.string.didit_error_screen_capture_detected_desc
        ),
        "PRINTED_COPY_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_printed_copy_detected,
            descriptionResId = R.string.didit_error_printed_copy_detected_desc
        ),
        "PORTRAIT_MANIPULATION_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_portrait_manipulation,
            descriptionResId = R.string.didit_error_portrait_manipulation_desc
        ),

        // General Errors
        "NAME_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            titleResId = R.string.didit_error_name_mismatch,
            descriptionResId = R.string.didit_error_name_mismatch_desc
        ),
        "POOR_DOCUMENT_QUALITY" to ErrorConfig(
            titleResId = R.string.didit_error_poor_document_quality,
            descriptionResId = R.string.didit_error_poor_document_quality_desc
        ),
        "DISPOSABLE_NUMBER_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_disposable_number,
            descriptionResId = R.string.didit_error_disposable_number_desc
        ),
        "VOIP_NUMBER_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_voip_number,
            descriptionResId = R.string.didit_error_voip_number_desc
        ),
        "VERIFICATION_CODE_ATTEMPTS_EXCEEDED" to ErrorConfig(
            titleResId = R.string.didit_error_verification_code_attempts,
            descriptionResId = R.string.didit_error_verification_code_attempts_desc
        ),
        "DISPOSABLE_EMAIL_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_disposable_email,
            descriptionResId = R.string.didit_error_disposable_email_desc
        ),
        "BREACHED_EMAIL_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_breached_email,
            descriptionResId = R.string.didit_error_breached_email_desc
        ),
        "POSSIBLE_MATCH_FOUND" to ErrorConfig(
            titleResId = R.string.didit_error_possible_match_found,
            descriptionResId = R.string.didit_error_possible_match_found_desc
        ),
        "PRIVATE_NETWORK_DETECTED" to ErrorConfig(
            titleResId = R.string.didit_error_private_network,
            descriptionResId = R.string.didit_error_private_network_desc
        ),
        "COUNTRY_FROM_DOCUMENT_DOES_NOT_MATCH_COUNTRY_FROM_IP" to ErrorConfig(
            titleResId = R.string.didit_error_country_ip_mismatch,
            descriptionResId = R.string.didit_error_country_ip_mismatch_desc
        ),

        // Default
        "DEFAULT" to ErrorConfig(
            titleResId = R.string.didit_error_default,
            descriptionResId = R.string.didit_error_default_desc
        ),

        // Additional common errors (non-standard keys)
        "We couldn't process your PDF. Please upload another document or a photo instead." to ErrorConfig(
            titleResId = R.string.didit_error_pdf_could_not_process,
            descriptionResId = R.string.didit_error_pdf_could_not_process
        ),
        "The PDF is encrypted. Please upload a decrypted PDF or a photo instead." to ErrorConfig(
            titleResId = R.string.didit_error_pdf_encrypted,
            descriptionResId = R.string.didit_error_pdf_encrypted
        ),
        "The PDF password is incorrect. Please provide the correct password." to ErrorConfig(
            titleResId = R.string.didit_error_pdf_password_incorrect,
            descriptionResId = R.string.didit_error_pdf_password_incorrect
        )
    )

    /**
     * Get the localized human-readable error TITLE for an API error key.
     * Uses exact match first, then partial match (case-insensitive contains).
     *
     * @param context Android context for accessing string resources
     * @param apiErrorKey The error key or message from the API
     * @return Localized error title string
     */
    fun getErrorMessage(context: Context, apiErrorKey: String): String {
        // 1. Try exact match
        mapping[apiErrorKey]?.let { config ->
            return context.getString(config.titleResId)
        }

        // 2. Try partial match (case-insensitive contains)
        for ((key, config) in mapping) {
            // Runs only when there is no exact hit. Matching is on uppercased text: the input may
            // contain a key, or equal a key apart from case. mapOf keeps declaration order, so the
            // first matching entry wins. For example,
            // "X_FULL_NAME_MISMATCH_WITH_PROVIDED" gets the full-name title because that entry
            // comes before "NAME_MISMATCH_WITH_PROVIDED". Reordering or adding entries can
            // therefore change which title a partial input gets. An empty input matches no key
            // and falls through. uppercase() ignores the device locale, so matching does not shift
            // with language settings. The free-text keys also match a longer server message that
            // contains them, and "Invalid document uploaded" hits the "Invalid document" entry.
            if (apiErrorKey.uppercase().contains(key.uppercase()) ||
                key.uppercase() == apiErrorKey.uppercase()
            ) {
                // Only the title is resolved here. getErrorDescription matches exactly, so a key
                // found only by this partial pass has a title but a null description.
                return context.getString(config.titleResId)
            }
        }

        // 3. Fallback: if it's a technical code, show the localized unknown error
        if (isApiErrorKey(apiErrorKey)) {
            // Reached only when nothing matched. An unmapped code such as "SOME_NEW_CODE" gets the
            // generic unknown title instead of being shown raw. Lower-case or spaced text counts
            // as a readable message and falls through to be returned unchanged.
            return context.getString(R.string.didit_error_unknown)
        }

        // 4. Otherwise, show the API message as is
        return apiErrorKey
    }

    /**
     * Get the localized human-readable error DESCRIPTION for an API error key.
     * Returns null if no description is available for the error key.
     *
     * @param context Android context for accessing string resources
     * @param apiErrorKey The error key from the API
     * @return Localized error description, or null if not available
     */
    fun getErrorDescription(context: Context, apiErrorKey: String): String? {
        // Exact lookup only, unlike getErrorMessage: "X_DOCUMENT_EXPIRED" gets the
        // document-expired title from the partial pass but no description here. Many entries point
        // title and description at the same resource, so both strings can be identical and a
        // caller may show the same text twice.
        mapping[apiErrorKey]?.let { config ->
            return context.getString(config.descriptionResId)
        }
        // Callers must handle null for any key not listed verbatim. This includes free-text
        // messages that only contain one of the mapped sentences.
        return null
    }

    /**
     * Check if the string looks like a technical API error key.
     */
    private fun isApiErrorKey(message: String): Boolean {
        // matches() tests the whole string. The pattern needs a leading capital plus at least one
        // more capital, digit or underscore, so "E" and "Error_1" fail while "E1" and "NEW_CODE"
        // pass.
        return apiKeyPattern.matches(message)
    }
}
