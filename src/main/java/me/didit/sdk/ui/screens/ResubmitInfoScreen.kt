/*
 * Shows the screen that asks a user to redo parts of a verification session, explaining which step
 * failed, why it failed, and what is kept. The composable reads the session's step data from
 * DiditSdk and turns raw strings into localized text through the two lookup tables below: reason
 * codes become messages, and step names become card titles. It passes those lookups to
 * ResubmitPlan to build the failure summary. It also derives the kept-step wording, the app name
 * and two face-related flags, then hands everything to StartKYCScreen wrapped in a RedoContent.
 * Both tables are keyed by upper-case strings, so callers upper-case before looking up, and any
 * reason code missing from the table falls back to the DEFAULT message.
 */
package me.didit.sdk.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.os.ConfigurationCompat
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.flow.stepWord
import java.util.Locale

// Maps backend reason codes (upper-cased) to their localized resubmit messages.
private val reasonResources: Map<String, Int> = mapOf(
    "ADDRESS_MISMATCH_WITH_PROVIDED" to R.string.didit_resubmit_reason_address_mismatch_with_provided,
    "ADDRESS_NOT_VERIFIED" to R.string.didit_resubmit_reason_address_not_verified,
    "AGE_BELOW_MINIMUM" to R.string.didit_resubmit_reason_age_below_minimum,
    "AGE_NOT_DETECTED" to R.string.didit_resubmit_reason_age_not_detected,
    "BARCODE_NOT_DETECTED" to R.string.didit_resubmit_reason_barcode_not_detected,
    "BARCODE_SIGNATURE_INVALID" to R.string.didit_resubmit_reason_barcode_signature_invalid,
    "BARCODE_VALIDATION_FAILED" to R.string.didit_resubmit_reason_barcode_validation_failed,
    "BREACHED_EMAIL_DETECTED" to R.string.didit_resubmit_reason_breached_email_detected,
    "COULD_NOT_DETECT_DOCUMENT_TYPE" to R.string.didit_resubmit_reason_could_not_detect_document_type,
    "COULD_NOT_PERFORM_AML_SCREENING" to R.string.didit_resubmit_reason_could_not_perform_aml_screening,
    "COULD_NOT_PERFORM_DATABASE_VALIDATION" to R.string.didit_resubmit_reason_could_not_perform_database_validation,
    "COULD_NOT_RECOGNIZE_DOCUMENT" to R.string.didit_resubmit_reason_could_not_recognize_document,
    "COUNTRY_FROM_DOCUMENT_DOES_NOT_MATCH_COUNTRY_FROM_IP" to R.string.didit_resubmit_reason_country_from_document_does_not_match_country_from_ip,
    "COUNTRY_MISMATCH_WITH_PROVIDED" to R.string.didit_resubmit_reason_country_mismatch_with_provided,
    "CRITICAL_FIELD_OCCLUSION_DETECTED" to R.string.didit_resubmit_reason_critical_field_occlusion_detected,
    "CUSTOM_STATUS_RULE_TRIGGERED" to R.string.didit_resubmit_reason_custom_status_rule_triggered,
    "DATABASE_VALIDATION_DOCUMENT_SUPERSEDED" to R.string.didit_resubmit_reason_database_validation_document_superseded,
    "DATABASE_VALIDATION_NOT_APPLICABLE" to R.string.didit_resubmit_reason_database_validation_not_applicable,
    "DATABASE_VALIDATION_NO_MATCH" to R.string.didit_resubmit_reason_database_validation_no_match,
    "DATABASE_VALIDATION_PARTIAL_MATCH" to R.string.didit_resubmit_reason_database_validation_partial_match,
    "DATA_INCONSISTENT" to R.string.didit_resubmit_reason_data_inconsistent,
    "DATA_REVIEW_CRITICAL_FIELD_MISMATCH" to R.string.didit_resubmit_reason_data_review_critical_field_mismatch,
    "DATA_REVIEW_FIELDS_EDITED_BY_USER" to R.string.didit_resubmit_reason_data_review_fields_edited_by_user,
    "DATA_REVIEW_MINOR_FIELD_MISMATCH" to R.string.didit_resubmit_reason_data_review_minor_field_mismatch,
    "DATE_OF_BIRTH_NOT_DETECTED" to R.string.didit_resubmit_reason_date_of_birth_not_detected,
    "DEFAULT" to R.string.didit_resubmit_reason_default,
    "DEVICE_FINGERPRINT_IN_ALLOWLIST" to R.string.didit_resubmit_reason_device_fingerprint_in_allowlist,
    "DEVICE_INTEGRITY_SIGNALS_MISSING" to R.string.didit_resubmit_reason_device_integrity_signals_missing,
    "DEVICE_RECOVERED_HIGH_CONFIDENCE" to R.string.didit_resubmit_reason_device_recovered_high_confidence,
    "DISPOSABLE_EMAIL_DETECTED" to R.string.didit_resubmit_reason_disposable_email_detected,
    "DISPOSABLE_NUMBER_DETECTED" to R.string.didit_resubmit_reason_disposable_number_detected,
    "DOB_MISMATCH_WITH_PROVIDED" to R.string.didit_resubmit_reason_dob_mismatch_with_provided,
    "DOCUMENT_AI_MAX_ATTEMPTS_EXCEEDED" to R.string.didit_resubmit_reason_document_ai_max_attempts_exceeded,
    "DOCUMENT_AI_MISSING_REQUIRED_FIELDS" to R.string.didit_resubmit_reason_document_ai_missing_required_fields,
    "DOCUMENT_AI_NAME_MISMATCH" to R.string.didit_resubmit_reason_document_ai_name_mismatch,
    "DOCUMENT_AI_UNREADABLE_DOCUMENT" to R.string.didit_resubmit_reason_document_ai_unreadable_document,
    "DOCUMENT_AI_UNSUPPORTED_FILE" to R.string.didit_resubmit_reason_document_ai_unsupported_file,
    "DOCUMENT_BACK_SIDE_NOT_AVAILABLE" to R.string.didit_resubmit_reason_document_back_side_not_available,
    "DOCUMENT_EXPIRED" to R.string.didit_resubmit_reason_document_expired,
    "DOCUMENT_HAS_NO_PORTRAIT" to R.string.didit_resubmit_reason_document_has_no_portrait,
    "DOCUMENT_LIVENESS_NOT_COMPUTED" to R.string.didit_resubmit_reason_document_liveness_not_computed,
    "DOCUMENT_NAME_DIFFERENT_FROM_OTHER_APPROVED_DOCUMENTS" to R.string.didit_resubmit_reason_document_name_different_from_other_approved_documents,
    "DOCUMENT_NOT_FULLY_VISIBLE" to R.string.didit_resubmit_reason_document_not_fully_visible,
    "DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION" to R.string.didit_resubmit_reason_document_not_supported_for_application,
    "DOCUMENT_NUMBER_FORMAT_MISMATCH" to R.string.didit_resubmit_reason_document_number_format_mismatch,
    "DOCUMENT_NUMBER_NOT_DETECTED" to R.string.didit_resubmit_reason_document_number_not_detected,
    "DOCUMENT_OCCLUSION_DETECTED" to R.string.didit_resubmit_reason_document_occlusion_detected,
    "DOCUMENT_SELFIE_FACE_SEARCH_UNAVAILABLE" to R.string.didit_resubmit_reason_document_selfie_face_search_unavailable,
    "DOCUMENT_SELFIE_PORTRAIT_SELF_CAPTURE" to R.string.didit_resubmit_reason_document_selfie_portrait_self_capture,
    "DOCUMENT_SIDES_MISMATCH" to R.string.didit_resubmit_reason_document_sides_mismatch,
    "DSC_CERTIFICATE_EXPIRED" to R.string.didit_resubmit_reason_dsc_certificate_expired,
    "DSC_CERTIFICATE_REVOKED" to R.string.didit_resubmit_reason_dsc_certificate_revoked,
    "EMAIL_CODE_ATTEMPTS_EXCEEDED" to R.string.didit_resubmit_reason_email_code_attempts_exceeded,
    "EMAIL_IN_ALLOWLIST" to R.string.didit_resubmit_reason_email_in_allowlist,
    "EXPIRATION_DATE_NOT_DETECTED" to R.string.didit_resubmit_reason_expiration_date_not_detected,
    "FACE_EYES_COVERED" to R.string.didit_resubmit_reason_face_eyes_covered,
    "FACE_FACE_COVERED" to R.string.didit_resubmit_reason_face_face_covered,
    "FACE_IN_ALLOWLIST" to R.string.didit_resubmit_reason_face_in_allowlist,
    "FACE_MATCH_MAX_ATTEMPTS_EXCEEDED" to R.string.didit_resubmit_reason_face_match_max_attempts_exceeded,
    "FACE_MATCH_NOT_COMPUTED" to R.string.didit_resubmit_reason_face_match_not_computed,
    "FACE_MOUTH_COVERED" to R.string.didit_resubmit_reason_face_mouth_covered,
    "FREQUENTLY_BREACHED_EMAIL" to R.string.didit_resubmit_reason_frequently_breached_email,
    "FRONT_CAMERA_CAPTURED_DOCUMENT" to R.string.didit_resubmit_reason_front_camera_captured_document,
    "FRONT_SIDE_UPLOADED_WHEN_BACK_EXPECTED" to R.string.didit_resubmit_reason_front_side_uploaded_when_back_expected,
    "FULL_NAME_MISMATCH_WITH_PROVIDED" to R.string.didit_resubmit_reason_full_name_mismatch_with_provided,
    "FUTURE_ISSUE_DATE" to R.string.didit_resubmit_reason_future_issue_date,
    "GENDER_MISMATCH_WITH_PROVIDED" to R.string.didit_resubmit_reason_gender_mismatch_with_provided,
    "HIGH_FACE_LUMINANCE" to R.string.didit_resubmit_reason_high_face_luminance,
    "HIGH_FACE_OCCLUSION" to R.string.didit_resubmit_reason_high_face_occlusion,
    "HIGH_RISK_PHONE_TYPE" to R.string.didit_resubmit_reason_high_risk_phone_type,
    "IDENTIFICATION_NUMBER_MISMATCH_WITH_PROVIDED" to R.string.didit_resubmit_reason_identification_number_mismatch_with_provided,
    "ID_DOCUMENT_IN_ALLOWLIST" to R.string.didit_resubmit_reason_id_document_in_allowlist,
    "ID_VERIFICATION_DATA_MISMATCH_BETWEEN_DOCUMENTS" to R.string.didit_resubmit_reason_id_verification_data_mismatch_between_documents,
    "IMAGE_QUALITY_TOO_LOW" to R.string.didit_resubmit_reason_image_quality_too_low,
    "IMAGE_RESOLUTION_TOO_LOW" to R.string.didit_resubmit_reason_image_resolution_too_low,
    "IMAGE_TOO_BLURRY" to R.string.didit_resubmit_reason_image_too_blurry,
    "IMAGE_TOO_BRIGHT" to R.string.didit_resubmit_reason_image_too_bright,
    "IMAGE_TOO_DARK" to R.string.didit_resubmit_reason_image_too_dark,
    "INVALID_DATE" to R.string.didit_resubmit_reason_invalid_date,
    "INVALID_DOCUMENT_TYPE" to R.string.didit_resubmit_reason_invalid_document_type,
    "IP_ADDRESS_IN_ALLOWLIST" to R.string.didit_resubmit_reason_ip_address_in_allowlist,
    "IP_LOCATION_NOT_DETERMINED" to R.string.didit_resubmit_reason_ip_location_not_determined,
    "ISSUER_NOT_IDENTIFIED" to R.string.didit_resubmit_reason_issuer_not_identified,
    "JPKI_AND_OCR_DATA_NOT_SAME" to R.string.didit_resubmit_reason_jpki_and_ocr_data_not_same,
    "JPKI_CERTIFICATE_INVALID" to R.string.didit_resubmit_reason_jpki_certificate_invalid,
    "JPKI_CERTIFICATE_REVOKED" to R.string.didit_resubmit_reason_jpki_certificate_revoked,
    "JPKI_REVOCATION_UNCHECKED" to R.string.didit_resubmit_reason_jpki_revocation_unchecked,
    "JPKI_SIGNATURE_INVALID" to R.string.didit_resubmit_reason_jpki_signature_invalid,
    "KYB_ADDITIONAL_DATA_NOT_FOUND" to R.string.didit_resubmit_reason_kyb_additional_data_not_found,
    "KYB_ASSOCIATED_PARTY_MISMATCH" to R.string.didit_resubmit_reason_kyb_associated_party_mismatch,
    "KYB_BENEFICIAL_OWNERSHIP_NOT_DERIVABLE" to R.string.didit_resubmit_reason_kyb_beneficial_ownership_not_derivable,
    "KYB_COMPANY_NOT_ACTIVE" to R.string.didit_resubmit_reason_kyb_company_not_active,
    "KYB_COMPANY_NOT_FROM_REGISTRY" to R.string.didit_resubmit_reason_kyb_company_not_from_registry,
    "KYB_COMPANY_VAT_COULD_NOT_VALIDATE" to R.string.didit_resubmit_reason_kyb_company_vat_could_not_validate,
    "KYB_COMPANY_VAT_INVALID" to R.string.didit_resubmit_reason_kyb_company_vat_invalid,
    "KYB_COMPANY_VAT_NAME_MISMATCH" to R.string.didit_resubmit_reason_kyb_company_vat_name_mismatch,
    "KYB_COUNTRY_RESTRICTED" to R.string.didit_resubmit_reason_kyb_country_restricted,
    "KYB_CROSS_DOCUMENT_MISMATCH" to R.string.didit_resubmit_reason_kyb_cross_document_mismatch,
    "KYB_DOCUMENT_ADDRESS_MISMATCH" to R.string.didit_resubmit_reason_kyb_document_address_mismatch,
    "KYB_DOCUMENT_EXPIRED" to R.string.didit_resubmit_reason_kyb_document_expired,
    "KYB_DOCUMENT_INCORPORATION_DATE_MISMATCH" to R.string.didit_resubmit_reason_kyb_document_incorporation_date_mismatch,
    "KYB_DOCUMENT_MAX_ATTEMPTS_EXCEEDED" to R.string.didit_resubmit_reason_kyb_document_max_attempts_exceeded,
    "KYB_DOCUMENT_MISSING_REQUIRED_FIELD" to R.string.didit_resubmit_reason_kyb_document_missing_required_field,
    "KYB_DOCUMENT_NAME_MISMATCH" to R.string.didit_resubmit_reason_kyb_document_name_mismatch,
    "KYB_DOCUMENT_NOT_CONFIRMED_UNCHANGED" to R.string.didit_resubmit_reason_kyb_document_not_confirmed_unchanged,
    "KYB_DOCUMENT_REG_NUMBER_MISMATCH" to R.string.didit_resubmit_reason_kyb_document_reg_number_mismatch,
    "KYB_DOCUMENT_UNSUPPORTED_SUBTYPE" to R.string.didit_resubmit_reason_kyb_document_unsupported_subtype,
    "KYB_KEY_PEOPLE_MISMATCH_WITH_DOCUMENTS" to R.string.didit_resubmit_reason_kyb_key_people_mismatch_with_documents,
    "KYB_OFFICERS_DATA_NOT_FOUND" to R.string.didit_resubmit_reason_kyb_officers_data_not_found,
    "KYB_OWNERSHIP_DATA_NOT_FOUND" to R.string.didit_resubmit_reason_kyb_ownership_data_not_found,
    "KYB_REGISTRY_DATA_MISMATCH_WITH_EXPECTED" to R.string.didit_resubmit_reason_kyb_registry_data_mismatch_with_expected,
    "KYB_REGISTRY_DATA_PARTIAL_MATCH_WITH_EXPECTED" to R.string.didit_resubmit_reason_kyb_registry_data_partial_match_with_expected,
    "LIVENESS_MAX_ATTEMPTS_EXCEEDED" to R.string.didit_resubmit_reason_liveness_max_attempts_exceeded,
    "LOCATION_ACCURACY_UNDETERMINED" to R.string.didit_resubmit_reason_location_accuracy_undetermined,
    "LOCATION_APPROXIMATE_ONLY" to R.string.didit_resubmit_reason_location_approximate_only,
    "LOCATION_CLOCK_SKEW" to R.string.didit_resubmit_reason_location_clock_skew,
    "LOCATION_CONSECUTIVE_MISMATCHES" to R.string.didit_resubmit_reason_location_consecutive_mismatches,
    "LOCATION_DOCUMENT_DISTANCE_MISMATCH" to R.string.didit_resubmit_reason_location_document_distance_mismatch,
    "LOCATION_GEOFENCE_UNDETERMINED" to R.string.didit_resubmit_reason_location_geofence_undetermined,
    "LOCATION_INTEGRITY_MISSING" to R.string.didit_resubmit_reason_location_integrity_missing,
    "LOCATION_IN_BLOCKED_AREA" to R.string.didit_resubmit_reason_location_in_blocked_area,
    "LOCATION_LOW_ACCURACY" to R.string.didit_resubmit_reason_location_low_accuracy,
    "LOCATION_OUTSIDE_GEOFENCE" to R.string.didit_resubmit_reason_location_outside_geofence,
    "LOCATION_PERMISSION_DENIED" to R.string.didit_resubmit_reason_location_permission_denied,
    "LOCATION_PROXY_DETECTED" to R.string.didit_resubmit_reason_location_proxy_detected,
    "LOCATION_RESTRICTED" to R.string.didit_resubmit_reason_location_restricted,
    "LOCATION_SKIPPED" to R.string.didit_resubmit_reason_location_skipped,
    "LOCATION_STALE_FIX" to R.string.didit_resubmit_reason_location_stale_fix,
    "LOCATION_TIMEOUT" to R.string.didit_resubmit_reason_location_timeout,
    "LOCATION_TOR_DETECTED" to R.string.didit_resubmit_reason_location_tor_detected,
    "LOCATION_UNAVAILABLE" to R.string.didit_resubmit_reason_location_unavailable,
    "LOCATION_UNSUPPORTED_CLIENT" to R.string.didit_resubmit_reason_location_unsupported_client,
    "LOCATION_VPN_DETECTED" to R.string.didit_resubmit_reason_location_vpn_detected,
    "LOW_FACE_LUMINANCE" to R.string.didit_resubmit_reason_low_face_luminance,
    "LOW_FACE_MATCH_SIMILARITY" to R.string.didit_resubmit_reason_low_face_match_similarity,
    "LOW_FACE_QUALITY" to R.string.didit_resubmit_reason_low_face_quality,
    "LOW_FRONT_CAMERA_FACE_MATCH_SIMILARITY" to R.string.didit_resubmit_reason_low_front_camera_face_match_similarity,
    "LOW_LIVENESS_SCORE" to R.string.didit_resubmit_reason_low_liveness_score,
    "LOW_PHONE_TRUST_INDEX" to R.string.didit_resubmit_reason_low_phone_trust_index,
    "LOW_REFERENCE_PORTRAIT_QUALITY" to R.string.didit_resubmit_reason_low_reference_portrait_quality,
    "MAXIMUM_AGE_EXCEEDED" to R.string.didit_resubmit_reason_maximum_age_exceeded,
    "MINIMUM_AGE_NOT_MET" to R.string.didit_resubmit_reason_minimum_age_not_met,
    "MISSING_ADDRESS_INFORMATION" to R.string.didit_resubmit_reason_missing_address_information,
    "MRZ_AND_DATA_EXTRACTED_FROM_OCR_NOT_SAME" to R.string.didit_resubmit_reason_mrz_and_data_extracted_from_ocr_not_same,
    "MRZ_NOT_DETECTED" to R.string.didit_resubmit_reason_mrz_not_detected,
    "MRZ_VALIDATION_FAILED" to R.string.didit_resubmit_reason_mrz_validation_failed,
    "MULTIPLE_FACES_DETECTED" to R.string.didit_resubmit_reason_multiple_faces_detected,
    "NAME_MISMATCH_ID_VERIFICATION" to R.string.didit_resubmit_reason_name_mismatch_id_verification,
    "NAME_MISMATCH_WITH_PROVIDED" to R.string.didit_resubmit_reason_name_mismatch_with_provided,
    "NAME_NOT_DETECTED" to R.string.didit_resubmit_reason_name_not_detected,
    "NATIONALITY_MISMATCH_WITH_PROVIDED" to R.string.didit_resubmit_reason_nationality_mismatch_with_provided,
    "NFC_AND_OCR_DATA_NOT_SAME" to R.string.didit_resubmit_reason_nfc_and_ocr_data_not_same,
    "NFC_CHIP_NOT_VERIFIED" to R.string.didit_resubmit_reason_nfc_chip_not_verified,
    "NFC_TRUST_ANCHOR_MISSING" to R.string.didit_resubmit_reason_nfc_trust_anchor_missing,
    "NO_EMAIL_SOCIAL_PRESENCE" to R.string.didit_resubmit_reason_no_email_social_presence,
    "NO_FACE_DETECTED" to R.string.didit_resubmit_reason_no_face_detected,
    "NO_FACE_IN_SELFIE" to R.string.didit_resubmit_reason_no_face_in_selfie,
    "NO_PHONE_SOCIAL_PRESENCE" to R.string.didit_resubmit_reason_no_phone_social_presence,
    "NO_REFERENCE_IMAGE" to R.string.didit_resubmit_reason_no_reference_image,
    "PERSONAL_NUMBER_FORMAT_MISMATCH" to R.string.didit_resubmit_reason_personal_number_format_mismatch,
    "PHONE_NUMBER_IN_ALLOWLIST" to R.string.didit_resubmit_reason_phone_number_in_allowlist,
    "POA_COUNTRY_MISMATCH_WITH_PROVIDED" to R.string.didit_resubmit_reason_poa_country_mismatch_with_provided,
    "POA_DOCUMENT_EXPIRED" to R.string.didit_resubmit_reason_poa_document_expired,
    "POA_DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION" to R.string.didit_resubmit_reason_poa_document_not_supported_for_application,
    "POA_MAX_ATTEMPTS_EXCEEDED" to R.string.didit_resubmit_reason_poa_max_attempts_exceeded,
    "POA_NAME_MISMATCH_BETWEEN_DOCUMENTS" to R.string.didit_resubmit_reason_poa_name_mismatch_between_documents,
    "POA_NAME_NOT_DETECTED" to R.string.didit_resubmit_reason_poa_name_not_detected,
    "POOR_DOCUMENT_QUALITY" to R.string.didit_resubmit_reason_poor_document_quality,
    "PORTRAIT_IMAGE_NOT_DETECTED" to R.string.didit_resubmit_reason_portrait_image_not_detected,
    "POSSIBLE_FACE_IN_ALLOWLIST" to R.string.didit_resubmit_reason_possible_face_in_allowlist,
    "PRIVATE_NETWORK_DETECTED" to R.string.didit_resubmit_reason_private_network_detected,
    "QR_NOT_DETECTED" to R.string.didit_resubmit_reason_qr_not_detected,
    "QR_VALIDATION_FAILED" to R.string.didit_resubmit_reason_qr_validation_failed,
    "RECENTLY_PORTED_PHONE_NUMBER" to R.string.didit_resubmit_reason_recently_ported_phone_number,
    "RECENT_EMAIL_BREACH" to R.string.didit_resubmit_reason_recent_email_breach,
    "SIGNATURE_DECLINED" to R.string.didit_resubmit_reason_signature_declined,
    "SIGNATURE_DOCUMENT_CHANGED" to R.string.didit_resubmit_reason_signature_document_changed,
    "SIGNATURE_IDENTITY_NOT_VERIFIED" to R.string.didit_resubmit_reason_signature_identity_not_verified,
    "SIGNATURE_NAME_MISMATCH" to R.string.didit_resubmit_reason_signature_name_mismatch,
    "SIGNATURE_OTP_FAILED" to R.string.didit_resubmit_reason_signature_otp_failed,
    "SKIPPED_NFC_VALIDATION" to R.string.didit_resubmit_reason_skipped_nfc_validation,
    "SPECIMEN_DOCUMENT_DETECTED" to R.string.didit_resubmit_reason_specimen_document_detected,
    "UNABLE_TO_EXTRACT_ISSUE_DATE" to R.string.didit_resubmit_reason_unable_to_extract_issue_date,
    "UNABLE_TO_VALIDATE_DOCUMENT_AGE" to R.string.didit_resubmit_reason_unable_to_validate_document_age,
    "UNDELIVERABLE_EMAIL_DETECTED" to R.string.didit_resubmit_reason_undeliverable_email_detected,
    "UNPARSABLE_OR_INVALID_ADDRESS" to R.string.didit_resubmit_reason_unparsable_or_invalid_address,
    "UNPARSED_ADDRESS" to R.string.didit_resubmit_reason_unparsed_address,
    "UNSUPPORTED_DOCUMENT_LANGUAGE" to R.string.didit_resubmit_reason_unsupported_document_language,
    "VERIFICATION_CODE_ATTEMPTS_EXCEEDED" to R.string.didit_resubmit_reason_verification_code_attempts_exceeded,
)

// Maps step names (upper-cased) to the display names used on the failed-step card.
private val stepResources: Map<String, Int> = mapOf(
    "AGE_ESTIMATION" to R.string.didit_resubmit_step_age_estimation,
    "BANK_VERIFICATION" to R.string.didit_resubmit_step_bank_verification,
    "DOCUMENT_AI" to R.string.didit_resubmit_step_document_ai,
    "EMAIL_VERIFICATION" to R.string.didit_resubmit_step_email_verification,
    "FACE_MATCH" to R.string.didit_resubmit_step_face_match,
    "GEOLOCATION" to R.string.didit_resubmit_step_geolocation,
    "KYB_DOCUMENTS" to R.string.didit_resubmit_step_kyb_documents,
    "LIVENESS" to R.string.didit_resubmit_step_liveness,
    "NFC" to R.string.didit_resubmit_step_nfc,
    "OCR" to R.string.didit_resubmit_step_ocr,
    "PHONE_VERIFICATION" to R.string.didit_resubmit_step_phone_verification,
    "PROOF_OF_ADDRESS" to R.string.didit_resubmit_step_proof_of_address,
    "QUESTIONNAIRE" to R.string.didit_resubmit_step_questionnaire,
    "SIGNATURE" to R.string.didit_resubmit_step_signature,
)

/**
 * Session step data wins over the `features` argument when computing the plan and the current
 * features. The `features` argument still decides the visible card whenever it is non-empty, and
 * it is always what is passed on to StartKYCScreen. `onBack` is optional and is forwarded
 * unchanged, including when it is null.
 */
@Composable
internal fun ResubmitInfoScreen(
    features: List<FeatureType>,
    onContinue: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // Every string and the locale below come from this context. Each resolver lambda is wrapped in
    // remember(context), so the same lambda instance is reused across recompositions until the
    // context itself changes.
    val context = LocalContext.current
    // This value can be null. Each later read goes through `?.`, so a missing session falls back
    // to the `features` argument, to an empty kept list, or to null values rather than failing.
    val stepData = DiditSdk.sessionStepData
    // A map whose values each carry a `feature` string. It feeds both the failure summary and the
    // fallback choice of the visible card, and it may be null.
    val resubmitReasons = stepData?.resubmitReasons

    // Failed steps from the session, falling back to the features passed in.
    val planFeatures = stepData?.features ?: features.map { it.value }
    // Returns null for any step name not in stepResources, so callers must handle an unlabeled
    // step. For example, "liveness" upper-cases to "LIVENESS" and resolves to
    // didit_resubmit_step_liveness, while a name absent from the table, such as "CUSTOM_STEP",
    // yields null.
    val resolveFeatureLabel: (String) -> String? = remember(context) {
        { feature ->
            stepResources[feature.uppercase()]?.let { context.getString(it) }
        }
    }
    // Never returns null, because any unknown code maps to didit_resubmit_reason_default. For
    // example, "image_too_dark" resolves to its own message, while an unlisted code gets the
    // generic one. The same default is used for an explicit "default" code, since the table also
    // holds a DEFAULT entry.
    val resolveReason: (String) -> String = remember(context) {
        { code ->
            context.getString(reasonResources[code.uppercase()] ?: R.string.didit_resubmit_reason_default)
        }
    }
    // Built on every recomposition from the precomputed feature names, the raw reasons, and the
    // two resolvers. How the plan combines them is decided inside ResubmitPlan.make; this screen
    // only passes the result along as the failure summary.
    val plan = ResubmitPlan.make(planFeatures, resubmitReasons, resolveFeatureLabel, resolveReason)

    // Resolve which step the card illustrates: the given features, else the
    // first failed feature reported in the resubmit reasons.
    val visibleFeatures: List<FeatureType> = if (features.isNotEmpty()) {
        // A non-empty `features` argument is used as-is, even when the session reports reasons for
        // some other step.
        features
    } else {
        // Walks the reason values in the map's own iteration order. Each value's feature is
        // upper-cased before FeatureType.fromValue, and the walk stops at the first value whose
        // lookup and displayFeature are both non-null. Values that resolve to null are skipped
        // rather than ending the search.
        val failedFeatureFromReason = resubmitReasons?.values
            ?.firstNotNullOfOrNull {
                // displayFeature is taken from the resolved FeatureType rather than the resolved
                // type itself, so the card shows whatever feature that property names.
                FeatureType.fromValue(it.feature.uppercase())?.displayFeature
            }
        // The result holds at most one element. It is empty when there are no reasons, or when no
        // reason resolves to a displayable feature, so the card then has no feature to illustrate.
        listOfNotNull(failedFeatureFromReason)
    }

    // Uses the same precedence as planFeatures: the session's list when present, otherwise the
    // `value` of each passed feature. It is the input for the face-match check and the selfie-only
    // check.
    val currentFeatures = stepData?.features ?: features.map { it.value }
    // Left nullable on purpose at this point. It is passed to isSelfieOnly exactly as it is, but
    // it is replaced by an empty list before the kept-word lookup.
    val keptFeatures = stepData?.keptFeatures
    // Takes the first locale of the current configuration. When that slot is empty and returns
    // null, it falls back to the JVM default locale. Only the kept-word list uses this value.
    val language = ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()
    // Unlike the failed-feature lookup above, the step name is handed to FeatureType.fromValue
    // without upper-casing. The result is null when the name does not resolve or the resolved type
    // has no stepWord resource.
    val resolveKeptWord: (String) -> String? = remember(context) {
        { stepName ->
            // Presentation word for a kept step, not the failed-step card title.
            FeatureType.fromValue(stepName)
                ?.stepWord
                ?.let { context.getString(it) }
        }
    }
    // With no kept features, an empty list goes in. The word list that comes back is joined into a
    // single phrase below.
    val keptWordList = ResubmitPlan.keptWords(keptFeatures ?: emptyList(), language, resolveKeptWord)
    // Joins kept words into one phrase using two resources. All words but the last are joined with
    // the list separator string, and the result and the last word fill the two slots of the pair
    // format. For three words A, B and C, the first slot gets "A" plus the separator plus "B", and
    // the second slot gets "C".
    val keptWords = when (keptWordList.size) {
        // With nothing kept there is no phrase, and null is passed so the content can leave the
        // kept-data wording out.
        0 -> null
        // A single word is used directly, with no separator or pair formatting applied.
        1 -> keptWordList[0]
        else -> context.getString(
            R.string.didit_flow_data_list_pair,
            keptWordList.dropLast(1).joinToString(context.getString(R.string.didit_flow_data_list_separator)),
            keptWordList.last(),
        )
    }
    // Trims whitespace and turns a blank or missing name into null. For example, "  My Shop "
    // becomes "My Shop", and "   " becomes null.
    val appName = stepData?.appName?.trim()?.takeIf { it.isNotEmpty() }

    // Case-insensitive match on each current feature, so both "face_match" and "FACE_MATCH" set
    // this flag. It checks the session's current features, not the visible card list.
    val hasFaceMatch = currentFeatures.any { it.uppercase() == "FACE_MATCH" }
    // Receives the current features together with the possibly-null kept list; how these combine
    // into a single flag is decided inside ResubmitPlan.
    val isSelfieOnly = ResubmitPlan.isSelfieOnly(currentFeatures, keptFeatures)

    // The original `features` argument is passed here, not visibleFeatures. Everything derived
    // above travels together inside RedoContent, which carries visibleFeatures, the plan as
    // failureSummary, the kept phrase, the app name and both flags.
    StartKYCScreen(
        features,
        0,
        onContinue,
        onBack,
        RedoContent(
            visibleFeatures = visibleFeatures,
            failureSummary = plan,
            keptWords = keptWords,
            appName = appName,
            hasFaceMatch = hasFaceMatch,
            isSelfieOnly = isSelfieOnly,
        ),
    )
}
