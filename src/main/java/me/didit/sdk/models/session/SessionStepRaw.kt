/*
 * Holds the session state the server returns as a Gson-mapped model, and turns its last recorded
 * submission into a verdict for one step submission. SessionStepRaw carries the session identity,
 * the current step and status, plus optional settings grouped by step type. A submission is
 * stamped with a key and sent under the IDEMPOTENCY_KEY_HEADER header. A fresh read of the session
 * then supplies lastSubmission, and verdictFor compares that record's id with the key. Checks run
 * in order: a null receiver, a null id or a different id gives UNKNOWN; then `processing`, then
 * `failed`; any outcome other than `accepted` or `rejected` is UNKNOWN. For example, id "k1" with
 * key "k1" and outcome "accepted" gives ANSWERED, while outcome "queued" gives UNKNOWN.
 */
package me.didit.sdk.models.session

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import me.didit.sdk.core.nfc.JpkiStep
import me.didit.sdk.features.consent.BiometricConsentBlock
import me.didit.sdk.features.location.GeolocationStep
import me.didit.sdk.models.DocumentDataReviewExtracted
import me.didit.sdk.models.kyb.KeyPeoplePendingRaw
import me.didit.sdk.models.kyb.KybAcceptedDocumentSubtype
import me.didit.sdk.models.kyb.KybAddedDocument
import me.didit.sdk.models.kyb.KybCompanySummaryRaw
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.models.kyb.KybDocumentGroupStatus
import me.didit.sdk.models.kyb.KybDocumentRequirements
import me.didit.sdk.models.kyb.KybExpectedDetailsRaw
import me.didit.sdk.models.kyb.KybListedCompanyDeclaration
import me.didit.sdk.models.kyb.KybPrefilledPartyRaw
import me.didit.sdk.models.kyb.KybRoleSettingRaw

/**
 * Only sessionId, currentStep, status and features are typed non-null; every other property is
 * nullable and defaults to null, so an absent key reads as null rather than false, zero or an
 * empty collection. currentStep, status, features and the liveness and chip fields are plain
 * strings, so no set of allowed values is enforced here. kybRegistryFieldsConfig stays a raw
 * JsonElement, so its shape is left to whoever reads it. The two key-people field lists are
 * List<Any>, which Gson fills with its generic maps, lists, strings and Double numbers.
 * lastSubmission is the record that verdictFor reads.
 */
data class SessionStepRaw(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("current_step") val currentStep: String,
    @SerializedName("steps") val steps: List<SessionWorkflowStepRaw>? = null,
    @SerializedName("kept_steps") val keptSteps: List<SessionKeptStepRaw>? = null,
    @SerializedName("app_name") val appName: String? = null,
    @SerializedName("status") val status: String,
    @SerializedName("data_review_pending") val dataReviewPending: Boolean? = null,
    @SerializedName("extracted_data") val extractedData: DocumentDataReviewExtracted? = null,
    @SerializedName("last_submission") val lastSubmission: LastSubmission? = null,
    @SerializedName("session_reference") val sessionReference: String? = null,
    @SerializedName("features") val features: String,
    @SerializedName("white_label_customization") val whiteLabelCustomization: WhiteLabelCustomizationRaw? = null,
    @SerializedName("environment") val environment: String? = null,
    @SerializedName("sandbox_scenario") val sandboxScenario: String? = null,
    @SerializedName("documents_allowed") val documentsAllowed: Map<String, CountryDocumentsRaw>? = null,
    @SerializedName("expected_document_types") val expectedDocumentTypes: List<String>? = null,
    @SerializedName("id_verification_methods") val idVerificationMethods: Map<String, CountryIdMethodsRaw>? = null,
    @SerializedName("country") val country: String? = null,
    @SerializedName("country_expected") val countryExpected: String? = null,
    @SerializedName("document_type") val documentType: String? = null,

    // Capture config
    @SerializedName("image_capture_methods_allowed") val imageCaptureMethodsAllowed: List<String>? = null,
    @SerializedName("is_image_capture_review_screen_enabled") val isImageCaptureReviewScreenEnabled: Boolean? = null,
    @SerializedName("is_document_selfie_portrait_match_enabled") val isDocumentSelfiePortraitMatchEnabled: Boolean? = null,
    @SerializedName("document_audio_recording_enabled") val documentAudioRecordingEnabled: Boolean? = null,
    @SerializedName("face_liveness_method") val faceLivenessMethod: String? = null,
    @SerializedName("face_privacy_mode_enabled") val facePrivacyModeEnabled: Boolean? = null,
    @SerializedName("face_audio_recording_enabled") val faceAudioRecordingEnabled: Boolean? = null,

    // POA
    @SerializedName("poa_documents_allowed") val poaDocumentsAllowed: Map<String, CountryPoaDocumentsRaw>? = null,
    @SerializedName("poa_languages_allowed") val poaLanguagesAllowed: Map<String, Int>? = null,

    // DOCUMENT-AI
    @SerializedName("document_ai_documents") val documentAiDocuments: List<DocumentAiDocumentRaw>? = null,

    // PHONE
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("phone_max_retries") val phoneMaxRetries: Int? = null,
    @SerializedName("phone_max_check_attempts") val phoneMaxCheckAttempts: Int? = null,
    @SerializedName("phone_allowed_channels") val phoneAllowedChannels: Map<String, PhoneCountryChannelsRaw>? = null,

    // EMAIL
    @SerializedName("email") val email: String? = null,
    @SerializedName("only_corporate_emails_allowed") val onlyCorporateEmailsAllowed: Boolean? = null,
    @SerializedName("email_alphanumeric_code") val emailAlphanumericCode: Boolean? = null,

    // QUESTIONNAIRE
    @SerializedName("questionnaire") val questionnaire: QuestionnaireRaw? = null,

    // NFC
    @SerializedName("mrz_key") val mrzKey: String? = null,
    @SerializedName("allow_nfc_skip") val allowNfcSkip: Boolean? = null,
    @SerializedName("chip_protocol") val chipProtocol: String? = null,
    @SerializedName("jpki") val jpki: JpkiStep? = null,

    // RESUBMISSION
    @SerializedName("resubmit_reasons") val resubmitReasons: Map<String, ResubmitReasonRaw>? = null,

    // KYB
    @SerializedName("kyb_company") val kybCompany: KybCompanySummaryRaw? = null,
    @SerializedName("kyb_registry_sub_step") val kybRegistrySubStep: String? = null,
    @SerializedName("kyb_accepted_countries") val kybAcceptedCountries: List<String>? = null,
    @SerializedName("kyb_registry_enabled_countries") val kybRegistryEnabledCountries: List<String>? = null,
    @SerializedName("kyb_registry_fields_config") val kybRegistryFieldsConfig: JsonElement? = null,
    @SerializedName("kyb_expected_details") val kybExpectedDetails: KybExpectedDetailsRaw? = null,
    @SerializedName("kyb_required_document_groups") val kybRequiredDocumentGroups: List<String>? = null,
    @SerializedName("kyb_notify_parties_by_email") val kybNotifyPartiesByEmail: Boolean? = null,
    @SerializedName("kyb_document_groups") val kybDocumentGroups: Map<String, KybDocumentGroupStatus>? = null,
    @SerializedName("kyb_added_documents") val kybAddedDocuments: List<KybAddedDocument>? = null,
    @SerializedName("kyb_accepted_document_subtypes") val kybAcceptedDocumentSubtypes: Map<String, List<KybAcceptedDocumentSubtype>>? = null,
    @SerializedName("kyb_document_subtype_config") val kybDocumentSubtypeConfig: Map<String, KybDocSubtypeConfigRaw>? = null,
    @SerializedName("kyb_document_requirements") val kybDocumentRequirements: KybDocumentRequirements? = null,
    @SerializedName("kyb_ubo_ownership_threshold") val kybUboOwnershipThreshold: Double? = null,
    @SerializedName("kyb_shareholder_ownership_threshold") val kybShareholderOwnershipThreshold: Double? = null,
    @SerializedName("kyb_key_people_prefill_from_registry") val kybKeyPeoplePrefillFromRegistry: Boolean? = null,
    @SerializedName("kyb_key_people_person_fields") val kybKeyPeoplePersonFields: List<Any>? = null,
    @SerializedName("kyb_key_people_company_fields") val kybKeyPeopleCompanyFields: List<Any>? = null,
    @SerializedName("kyb_key_people_ownership_required") val kybKeyPeopleOwnershipRequired: Boolean? = null,
    @SerializedName("kyb_key_people_allow_listed_company_declaration") val kybKeyPeopleAllowListedCompanyDeclaration: Boolean? = null,
    @SerializedName("listed_company_declaration") val listedCompanyDeclaration: KybListedCompanyDeclaration? = null,
    @SerializedName("kyb_role_settings") val kybRoleSettings: List<KybRoleSettingRaw>? = null,
    @SerializedName("prefilled_parties") val prefilledParties: List<KybPrefilledPartyRaw>? = null,
    @SerializedName("key_people_pending") val keyPeoplePending: List<KeyPeoplePendingRaw>? = null,

    // Geolocation
    @SerializedName("geolocation") val geolocation: GeolocationStep? = null,

    // Biometric consent
    @SerializedName("biometric_consent") val biometricConsent: BiometricConsentBlock? = null,

    // Session-level full-video recording toggle
    @SerializedName("record_full_session_video") val recordFullSessionVideo: Boolean? = null,

    // Country detected by the backend
    @SerializedName("detected_country") val detectedCountry: String? = null,
)

/**
 * Header the SDK sends on a step submission, carrying the submission's key.
 */
internal const val IDEMPOTENCY_KEY_HEADER: String = "Idempotency-Key"

/**
 * Reconcile a fresh read of the session (its [lastSubmission]) against the
 * [key] a step submission was stamped with. A matching `accepted` / `rejected`
 * means the server already answered. See [SubmissionVerdict].
 */
internal fun LastSubmission?.verdictFor(key: String): SubmissionVerdict =
    when {
        // Nothing recorded.
        this?.id == null -> SubmissionVerdict.UNKNOWN
        // The record belongs to a different submission.
        id != key -> SubmissionVerdict.UNKNOWN
        // Genuinely in flight: the server took the request but hasn't answered.
        outcome == "processing" -> SubmissionVerdict.PROCESSING
        // A matching `failed` record maps to NOT_RECEIVED. This check, like `processing`, must
        // stay above the unrecognised-outcome guard, or both would fall through to UNKNOWN.
        outcome == "failed" -> SubmissionVerdict.NOT_RECEIVED
        // Any outcome we don't recognise: refuse to act on it rather than guess.
        outcome != "accepted" && outcome != "rejected" -> SubmissionVerdict.UNKNOWN
        else -> SubmissionVerdict.ANSWERED
    }
