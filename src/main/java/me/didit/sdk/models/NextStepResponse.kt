/*
 * Turns one decoded next-step reply from the verification API into updates on the session's
 * SessionStepData. Gson fills the nullable fields from snake_case keys; a key missing from the
 * reply stays null. applyTo merges the reply into an existing SessionStepData: first the
 * data-review state and node id, then only the config that belongs to the next step, then keys
 * read on every step, and last the current step and status. Most fields are written only when
 * non-null, so a reply that leaves a key out keeps the earlier value. The read-only properties
 * show how the next step relates to the front and back document scans.
 */
package me.didit.sdk.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.nfc.JpkiStep
import me.didit.sdk.features.consent.BiometricConsentBlock
import me.didit.sdk.features.location.GeolocationStep
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.models.kyb.KeyPeoplePendingRaw
import me.didit.sdk.models.kyb.KybAcceptedDocumentSubtype
import me.didit.sdk.models.kyb.KybAddedDocument
import me.didit.sdk.models.kyb.KybCompanySummaryRaw
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.models.kyb.KybDocumentGroupStatus
import me.didit.sdk.models.kyb.KybDocumentRequirements
import me.didit.sdk.models.kyb.KybListedCompanyDeclaration
import me.didit.sdk.models.kyb.KybPrefilledParty
import me.didit.sdk.models.kyb.KybPrefilledPartyRaw
import me.didit.sdk.models.kyb.parseKybRegistryFieldsConfig
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.session.CountryDocumentsRaw
import me.didit.sdk.models.session.CountryIdMethods
import me.didit.sdk.models.session.CountryIdMethodsRaw
import me.didit.sdk.models.session.CountryPoaDocumentsRaw
import me.didit.sdk.models.session.DocumentAiDocument
import me.didit.sdk.models.session.DocumentAiDocumentRaw
import me.didit.sdk.models.session.DocumentAiRejection
import me.didit.sdk.models.session.DocumentsAllowed
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.LivenessMethod
import me.didit.sdk.models.session.PhoneAllowedChannels
import me.didit.sdk.models.session.PhoneCountryChannelsRaw
import me.didit.sdk.models.session.PoaDocumentsAllowed
import me.didit.sdk.models.session.Questionnaire
import me.didit.sdk.models.session.QuestionnaireRaw
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Typed model for next-step responses.
 *
 * Superset of optional fields; [applyTo] folds the ones relevant to the
 * next step into [SessionStepData].
 */
data class NextStepResponse(
    val valid: Boolean,
    @SerializedName("next_step") val nextStep: String,
    @SerializedName("current_node_id") val currentNodeId: String? = null,
    @SerializedName("data_review_pending") val dataReviewPending: Boolean? = null,
    @SerializedName("extracted_data") val extractedData: DocumentDataReviewExtracted? = null,
    val status: String? = null,
    @SerializedName("must_redirect") val mustRedirect: Boolean? = null,
    @SerializedName("environment") val environment: String? = null,
    @SerializedName("sandbox_scenario") val sandboxScenario: String? = null,

    // ID Verification config (applied for ocr + ocr_back)
    @SerializedName("documents_allowed") val documentsAllowed: Map<String, CountryDocumentsRaw>? = null,
    @SerializedName("id_verification_methods") val idVerificationMethods: Map<String, CountryIdMethodsRaw>? = null,
    @SerializedName("image_capture_methods_allowed") val imageCaptureMethodsAllowed: List<String>? = null,
    @SerializedName("is_image_capture_review_screen_enabled") val isImageCaptureReviewScreenEnabled: Boolean? = null,
    @SerializedName("is_document_selfie_portrait_match_enabled") val isDocumentSelfiePortraitMatchEnabled: Boolean? = null,
    @SerializedName("document_audio_recording_enabled") val documentAudioRecordingEnabled: Boolean? = null,

    // Face / Liveness config
    @SerializedName("face_liveness_method") val faceLivenessMethod: String? = null,
    @SerializedName("face_privacy_mode_enabled") val facePrivacyModeEnabled: Boolean? = null,
    @SerializedName("face_audio_recording_enabled") val faceAudioRecordingEnabled: Boolean? = null,

    // NFC
    @SerializedName("mrz_key") val mrzKey: String? = null,
    @SerializedName("allow_nfc_skip") val allowNfcSkip: Boolean? = null,
    @SerializedName("chip_protocol") val chipProtocol: String? = null,
    @SerializedName("jpki") val jpki: JpkiStep? = null,

    // Selected document type
    @SerializedName("document_type") val documentType: String? = null,

    // Proof of address config
    @SerializedName("poa_documents_allowed") val poaDocumentsAllowed: Map<String, CountryPoaDocumentsRaw>? = null,
    @SerializedName("poa_languages_allowed") val poaLanguagesAllowed: Map<String, Int>? = null,

    // Document AI config
    @SerializedName("document_ai_documents") val documentAiDocuments: List<DocumentAiDocumentRaw>? = null,
    @SerializedName("document_ai_status") val documentAiStatus: String? = null,

    // Document Tracker
    @SerializedName("uploaded_document_keys") val uploadedDocumentKeys: List<String>? = null,
    @SerializedName("required_document_keys") val requiredDocumentKeys: List<String>? = null,

    // Rejection details
    @SerializedName("rejection") val rejection: DocumentAiRejection? = null,

    // Phone OTPs
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("phone_max_retries") val phoneMaxRetries: Int? = null,
    @SerializedName("phone_max_check_attempts") val phoneMaxCheckAttempts: Int? = null,
    @SerializedName("phone_allowed_channels") val phoneAllowedChannels: Map<String, PhoneCountryChannelsRaw>? = null,

    // Email OTPs
    @SerializedName("email_address") val emailAddress: String? = null,
    @SerializedName("only_corporate_emails_allowed") val onlyCorporateEmailsAllowed: Boolean? = null,
    @SerializedName("email_alphanumeric_code") val emailAlphanumericCode: Boolean? = null,

    // Questionnaire
    @SerializedName("questionnaire") val questionnaire: QuestionnaireRaw? = null,

    @SerializedName("country_expected") val countryExpected: String? = null,

    // Selected country
    @SerializedName("country") val country: String? = null,

    // KYB
    @SerializedName("kyb_company") val kybCompany: KybCompanySummaryRaw? = null,
    @SerializedName("kyb_registry_sub_step") val kybRegistrySubStep: String? = null,
    @SerializedName("kyb_accepted_countries") val kybAcceptedCountries: List<String>? = null,
    @SerializedName("kyb_registry_enabled_countries") val kybRegistryEnabledCountries: List<String>? = null,
    /**
     * Per-country registry fields (raw JSON). Parsed with
     * [parseKybRegistryFieldsConfig] in [applyTo].
     */
    @SerializedName("kyb_registry_fields_config") val kybRegistryFieldsConfig: JsonElement? = null,
    @SerializedName("kyb_required_document_groups") val kybRequiredDocumentGroups: List<String>? = null,
    @SerializedName("kyb_document_groups") val kybDocumentGroups: Map<String, KybDocumentGroupStatus>? = null,
    @SerializedName("kyb_added_documents") val kybAddedDocuments: List<KybAddedDocument>? = null,

    /** Per-group accepted document subtypes. */
    @SerializedName("kyb_accepted_document_subtypes")
    val kybAcceptedDocumentSubtypes: Map<String, List<KybAcceptedDocumentSubtype>>? = null,

    /** Whether parties are notified by email. */
    @SerializedName("kyb_notify_parties_by_email") val kybNotifyPartiesByEmail: Boolean? = null,

    /** Per-subtype document validation config. */
    @SerializedName("kyb_document_subtype_config") val kybDocumentSubtypeConfig: Map<String, KybDocSubtypeConfigRaw>? = null,

    /** Per-requirement document validation rules. */
    @SerializedName("kyb_document_requirements") val kybDocumentRequirements: KybDocumentRequirements? = null,

    /** UBO ownership threshold. */
    @SerializedName("kyb_ubo_ownership_threshold") val kybUboOwnershipThreshold: Double? = null,

    /** Shareholder ownership threshold. */
    @SerializedName("kyb_shareholder_ownership_threshold") val kybShareholderOwnershipThreshold: Double? = null,

    @SerializedName("kyb_key_people_prefill_from_registry") val kybKeyPeoplePrefillFromRegistry: Boolean? = null,
    @SerializedName("kyb_key_people_person_fields") val kybKeyPeoplePersonFields: List<Any>? = null,
    @SerializedName("kyb_key_people_company_fields") val kybKeyPeopleCompanyFields: List<Any>? = null,
    @SerializedName("kyb_key_people_ownership_required") val kybKeyPeopleOwnershipRequired: Boolean? = null,
    @SerializedName("kyb_key_people_allow_listed_company_declaration")
    val kybKeyPeopleAllowListedCompanyDeclaration: Boolean? = null,

    /** Listed-company declaration. */
    @SerializedName("listed_company_declaration") val listedCompanyDeclaration: KybListedCompanyDeclaration? = null,

    /** Per-role settings. */
    @SerializedName("kyb_role_settings") val kybRoleSettings: List<KybRoleSettingRaw>? = null,

    /** Key People + UBOs already declared. */
    @SerializedName("prefilled_parties") val prefilledParties: List<KybPrefilledPartyRaw>? = null,

    /** Pending Key People + UBOs. */
    @SerializedName("key_people_pending") val keyPeoplePending: List<KeyPeoplePendingRaw>? = null,

    @SerializedName("geolocation") val geolocation: GeolocationStep? = null,

    /** Biometric consent block, when present. */
    @SerializedName("biometric_consent") val biometricConsent: BiometricConsentBlock? = null
) {
    // Calls SessionCurrentStep.from on each read and does not cache the result, so applyTo runs
    // that mapping twice: once to pick a branch and once to record the current step.
    val nextStepEnum: SessionCurrentStep get() = SessionCurrentStep.from(nextStep)

    // True only when the back of the document still has to be scanned. A next step of OCR, the
    // front scan, gives false.
    val needsBackScan: Boolean get() = nextStepEnum == SessionCurrentStep.OCR_BACK

    // The document part counts as finished for every step other than OCR and OCR_BACK. This
    // includes steps that come before it and any value that SessionCurrentStep.from maps to some
    // other entry.
    val isDocumentComplete: Boolean get() {
        return when (nextStepEnum) {
            SessionCurrentStep.OCR, SessionCurrentStep.OCR_BACK -> false
            else -> true
        }
    }

    // Each update reassigns result to the value returned by a withUpdated helper or a data-class
    // copy, so later writes win. Step config goes in before the top-level keys, and the current
    // step and status go in last.
    internal fun applyTo(data: SessionStepData): SessionStepData {
        // A null dataReviewPending is passed as false, the same as an explicit false. Extracted
        // data is passed along as-is, even when it is null.
        var result = data.withUpdatedDataReview(dataReviewPending == true, extractedData)

        // Only a non-null node id replaces the stored one. An absent id keeps the previous node.
        currentNodeId?.let { result = result.copy(currentNodeId = it) }

        // Config that belongs to a step other than the next one is dropped, even when the reply
        // carries it. For example, an email_address in a reply whose next_step maps to FACE never
        // reaches the email settings.
        when (nextStepEnum) {
            SessionCurrentStep.OCR, SessionCurrentStep.OCR_BACK -> {
                documentsAllowed?.let { result = result.withUpdatedDocumentsAllowed(DocumentsAllowed.from(it)) }
                // The ID methods are rebuilt whenever either map is present. If only
                // documents_allowed comes in, CountryIdMethods.fromMap still runs, with a null
                // map.
                if (documentsAllowed != null || idVerificationMethods != null) {
                    result = result.withUpdatedIdVerificationMethods(
                        CountryIdMethods.fromMap(idVerificationMethods)
                    )
                }
                // The raw strings are converted as a whole by ImageCaptureMethod.fromList. A
                // missing key keeps the earlier capture methods.
                imageCaptureMethodsAllowed?.let {
                    result = result.withUpdatedImageCaptureMethods(ImageCaptureMethod.fromList(it))
                }
                isImageCaptureReviewScreenEnabled?.let { result = result.withUpdatedImageCaptureReviewScreenEnabled(it) }
                isDocumentSelfiePortraitMatchEnabled?.let { result = result.withUpdatedDocumentSelfiePortraitMatchEnabled(it) }
                documentAudioRecordingEnabled?.let { result = result.withUpdatedDocumentAudioRecordingEnabled(it) }
                // The expected country is merged only here and in the proof-of-address branch. On
                // any other step it is ignored.
                countryExpected?.let { result = result.withUpdatedCountryExpected(it) }
            }
            SessionCurrentStep.FACE,
            SessionCurrentStep.LIVENESS,
            SessionCurrentStep.FACE_MATCH,
            SessionCurrentStep.AGE_ESTIMATION -> {
                // A method string that LivenessMethod.from cannot map returns null, so the earlier
                // liveness method stays in place and no error is raised.
                faceLivenessMethod?.let { LivenessMethod.from(it)?.let { m -> result = result.withUpdatedFaceLivenessMethod(m) } }
                facePrivacyModeEnabled?.let { result = result.withUpdatedFacePrivacyMode(it) }
                faceAudioRecordingEnabled?.let { result = result.withUpdatedFaceAudioRecordingEnabled(it) }
            }
            SessionCurrentStep.PROOF_OF_ADDRESS -> {
                // If PoaDocumentsAllowed.from returns null, the stored proof-of-address documents
                // are left alone instead of being cleared.
                poaDocumentsAllowed?.let { PoaDocumentsAllowed.from(it)?.let { p -> result = result.withUpdatedPoaDocumentsAllowed(p) } }
                // Each language keeps its key. Only the value 1 becomes true, so
                // {"en":1,"fr":0,"de":2} turns into en=true, fr=false, de=false.
                poaLanguagesAllowed?.let { raw ->
                    val filtered = raw.mapValues { (_, v) -> v == 1 }
                    result = result.withUpdatedPoaLanguagesAllowed(filtered)
                }
                countryExpected?.let { result = result.withUpdatedCountryExpected(it) }
            }
            SessionCurrentStep.PHONE,
            SessionCurrentStep.PHONE_VERIFICATION -> {
                val channels = phoneAllowedChannels?.let { PhoneAllowedChannels.from(it) }
                // Channels, number, retries or check attempts trigger the update. Channels that
                // PhoneAllowedChannels.from cannot map count as absent.
                if (channels != null || phoneNumber != null || phoneMaxRetries != null || phoneMaxCheckAttempts != null) {
                    // Every argument falls back to the value already in result. For example, a
                    // reply with only phone_max_retries = 3 updates the retries and keeps the
                    // stored number, check attempts and channels.
                    result = result.withUpdatedPhoneConfig(
                        phoneNumber = phoneNumber ?: result.phoneNumber,
                        maxRetries = phoneMaxRetries ?: result.phoneMaxRetries,
                        maxCheckAttempts = phoneMaxCheckAttempts ?: result.phoneMaxCheckAttempts,
                        allowedChannels = channels ?: result.phoneAllowedChannels
                    )
                }
            }
            // The three email settings are merged independently, so a reply can change one of them
            // without touching the other two.
            SessionCurrentStep.EMAIL,
            SessionCurrentStep.EMAIL_VERIFICATION -> {
                emailAddress?.let { result = result.withUpdatedEmail(it) }
                onlyCorporateEmailsAllowed?.let { result = result.withUpdatedOnlyCorporateEmailsAllowed(it) }
                emailAlphanumericCode?.let { result = result.withUpdatedEmailAlphanumericCode(it) }
            }
            SessionCurrentStep.DOCUMENT_AI -> {
                // DocumentAiDocument.from converts the whole raw list. document_ai_status and the
                // uploaded or required document keys are not merged anywhere in this method.
                documentAiDocuments?.let { result = result.withUpdatedDocumentAiDocuments(DocumentAiDocument.from(it)) }
            }
            SessionCurrentStep.QUESTIONNAIRE -> {
                questionnaire?.let {
                    // The questionnaire is resolved with the SDK language code as it stands when
                    // applyTo runs. If the language changes later, the stored questionnaire is not
                    // rebuilt.
                    result = result.withUpdatedQuestionnaire(Questionnaire.from(it, DiditSdk.languageCode))
                }
            }
            // All four KYB steps share one merge, so registry, document and key-people settings
            // can arrive together with any of them.
            SessionCurrentStep.KYB_REGISTRY,
            SessionCurrentStep.KYB_DOCUMENTS,
            SessionCurrentStep.KYB_KEY_PEOPLE,
            SessionCurrentStep.KYB_COMPANY_AML -> {
                kybCompany?.let { result = result.withUpdatedKybCompany(it) }
                kybRegistrySubStep?.let { result = result.withUpdatedKybRegistrySubStep(it) }
                kybAcceptedCountries?.let { result = result.withUpdatedKybAcceptedCountries(it) }
                kybRegistryEnabledCountries?.let { result = result.withUpdatedKybRegistryEnabledCountries(it) }
                // Parse the per-country registry field map from the raw JsonElement.
                parseKybRegistryFieldsConfig(kybRegistryFieldsConfig)?.let {
                    // Stored with a direct copy. When parsing gives null, for example because the
                    // key is absent, the earlier registry fields stay.
                    result = result.copy(kybRegistryFieldsConfig = it)
                }
                kybRequiredDocumentGroups?.let { result = result.withUpdatedKybRequiredDocumentGroups(it) }
                // Document groups, added documents, accepted subtypes and the notify flag are set
                // with direct copies. A non-null value replaces the stored one completely rather
                // than merging into it.
                kybDocumentGroups?.let { result = result.copy(kybDocumentGroups = it) }
                kybAddedDocuments?.let { result = result.copy(kybAddedDocuments = it) }
                kybAcceptedDocumentSubtypes?.let {
                    result = result.copy(kybAcceptedDocumentSubtypes = it)
                }
                kybNotifyPartiesByEmail?.let {
                    result = result.copy(kybNotifyPartiesByEmail = it)
                }
                kybDocumentSubtypeConfig?.let { result = result.withUpdatedKybDocumentSubtypeConfig(it) }
                kybDocumentRequirements?.let { result = result.withUpdatedKybDocumentRequirements(it) }
                kybRoleSettings?.let { result = result.withUpdatedKybRoleSettings(it) }
                // An empty list is still non-null, so it replaces the stored prefilled parties
                // with an empty list. Each raw entry is converted one at a time by
                // KybPrefilledParty.from.
                prefilledParties?.let {
                    result = result.withUpdatedKybPrefilledParties(
                        it.map { raw -> KybPrefilledParty.from(raw) }
                    )
                }
                // Apply the key-people config whenever any of its fields is present.
                if (kybUboOwnershipThreshold != null
                    || kybShareholderOwnershipThreshold != null
                    || kybKeyPeoplePrefillFromRegistry != null
                    || kybKeyPeoplePersonFields != null
                    || kybKeyPeopleCompanyFields != null
                    || kybKeyPeopleOwnershipRequired != null
                    || kybKeyPeopleAllowListedCompanyDeclaration != null
                    || listedCompanyDeclaration != null) {
                    // For example, a reply with only kyb_ubo_ownership_threshold = 25.0 sets that
                    // threshold and keeps the other stored values. listedCompanyDeclaration,
                    // though, is passed as null.
                    result = result.withUpdatedKybKeyPeopleConfig(
                        uboThreshold = kybUboOwnershipThreshold ?: result.kybUboOwnershipThreshold,
                        shareholderThreshold = kybShareholderOwnershipThreshold
                            ?: result.kybShareholderOwnershipThreshold,
                        prefillFromRegistry = kybKeyPeoplePrefillFromRegistry
                            ?: result.kybKeyPeoplePrefillFromRegistry,
                        personFields = kybKeyPeoplePersonFields ?: result.kybKeyPeoplePersonFields,
                        companyFields = kybKeyPeopleCompanyFields ?: result.kybKeyPeopleCompanyFields,
                        ownershipRequired = kybKeyPeopleOwnershipRequired
                            ?: result.kybKeyPeopleOwnershipRequired,
                        allowListedCompanyDeclaration = kybKeyPeopleAllowListedCompanyDeclaration
                            ?: result.kybKeyPeopleAllowListedCompanyDeclaration,
                        // Passed as-is; null clears any previous declaration.
                        listedCompanyDeclaration = listedCompanyDeclaration
                    )
                }
            }
            else -> {}
        }

        // Top-level keys — applied on every step
        result = result
            .withUpdatedGeolocation(geolocation)
            .withUpdatedJpki(chipProtocol, jpki)
        // Pending key people are read on every step, not only in the KYB branch. An empty list
        // replaces whatever was stored before.
        keyPeoplePending?.let {
            result = result.withUpdatedKeyPeoplePending(
                it.map { raw -> KeyPeoplePending.from(raw) }
            )
        }
        // The consent block, MRZ key, NFC-skip flag, environment and sandbox scenario are written
        // only when present. An absent key keeps the previous value.
        biometricConsent?.let { result = result.withUpdatedBiometricConsent(it) }
        mrzKey?.let { result = result.withUpdatedMrzKey(it) }
        allowNfcSkip?.let { result = result.withUpdatedAllowNfcSkip(it) }
        environment?.let { result = result.withUpdatedEnvironment(it) }
        sandboxScenario?.let { result = result.withUpdatedSandboxScenario(it) }
        // A document type string that DocumentType.fromApiString cannot map is skipped, and the
        // stored type stays as it was.
        documentType?.let { DocumentType.fromApiString(it)?.let { dt -> result = result.withUpdatedDocumentType(dt) } }
        country?.let { result = result.withUpdatedCountry(it) }
        // Runs after all config merges. It passes both the mapped enum and the raw next_step
        // string.
        result = result.withUpdatedCurrentStep(nextStepEnum, nextStep)
        // Status is applied last. A status string that SessionStatus.fromJsonValue cannot map
        // leaves the stored status unchanged.
        status?.let { SessionStatus.fromJsonValue(it)?.let { st -> result = result.withUpdatedStatus(st) } }
        return result
    }
}
