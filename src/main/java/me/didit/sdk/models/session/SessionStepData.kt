/*
 * Holds the configuration for a verification session's current step as an immutable data class,
 * built by from() out of the raw server payload. from() fills defaults for missing flags, maps
 * strings and codes into SDK types, and drops some values: blank references, and extracted data
 * when no review is pending. Changes go through the withUpdated methods. Each returns a copy with
 * only the named fields replaced, so a holder of an older instance keeps its values.
 * eventFlowStep() combines the current step, a fallback supplied by the caller and the feature
 * list to build an EventFlowStep.
 */
package me.didit.sdk.models.session

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.nfc.JpkiStep
import me.didit.sdk.features.consent.BiometricConsentBlock
import me.didit.sdk.features.location.GeolocationStep
import me.didit.sdk.models.DocumentDataReviewExtracted
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.models.kyb.KybAcceptedDocumentSubtype
import me.didit.sdk.models.kyb.KybAddedDocument
import me.didit.sdk.models.kyb.KybCompanySummaryRaw
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.models.kyb.KybDocumentGroupStatus
import me.didit.sdk.models.kyb.KybDocumentRequirements
import me.didit.sdk.models.kyb.KybExpectedDetailsRaw
import me.didit.sdk.models.kyb.KybFieldRule
import me.didit.sdk.models.kyb.KybListedCompanyDeclaration
import me.didit.sdk.models.kyb.KybPrefilledParty
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.kyb.parseKybRegistryFieldsConfig

/**
 * Fields with a default value can be left out when the class is built directly; all other fields
 * must be passed. from() passes every field, so these defaults matter only for direct
 * construction.
 */
internal data class SessionStepData(
    val sessionId: String,
    val currentStep: SessionCurrentStep,
    val currentNodeId: String? = null,
    val currentStepName: String,
    val status: SessionStatus,
    val features: List<String>,
    val whiteLabel: WhiteLabelConfig?,
    val environment: String?,
    val sandboxScenario: String?,
    val documentsAllowed: DocumentsAllowed?,
    val expectedDocumentTypes: List<DocumentType>?,
    val country: String?,
    val countryExpected: String?,
    val documentType: DocumentType?,
    val idVerificationMethods: Map<String, CountryIdMethods>?,
    val imageCaptureMethodsAllowed: List<ImageCaptureMethod>,
    val isImageCaptureReviewScreenEnabled: Boolean,
    val isDocumentSelfiePortraitMatchEnabled: Boolean,
    val documentAudioRecordingEnabled: Boolean,
    val faceLivenessMethod: LivenessMethod?,
    val facePrivacyModeEnabled: Boolean,
    val faceAudioRecordingEnabled: Boolean,
    val poaDocumentsAllowed: PoaDocumentsAllowed?,
    val poaLanguagesAllowed: Map<String, Boolean>?,
    val documentAiDocuments: List<DocumentAiDocument>?,
    val phoneNumber: String?,
    val phoneMaxRetries: Int?,
    val phoneMaxCheckAttempts: Int?,
    val phoneAllowedChannels: PhoneAllowedChannels?,
    val email: String?,
    val onlyCorporateEmailsAllowed: Boolean,
    val emailAlphanumericCode: Boolean,
    val questionnaire: Questionnaire?,
    val mrzKey: String?,
    val allowNfcSkip: Boolean,
    /** NFC chip protocol reported by the server. */
    val chipProtocol: String? = null,
    /** Japan JPKI step configuration. */
    val jpki: JpkiStep? = null,
    val resubmitReasons: Map<String, ResubmitReason>?,
    // KYB fields
    val kybCompany: KybCompanySummaryRaw?,
    val kybRegistrySubStep: String?,
    val kybAcceptedCountries: List<String>?,
    val kybRegistryEnabledCountries: List<String>?,
    /** Per-field registry configuration, parsed from the raw config. */
    val kybRegistryFieldsConfig: Map<String, KybFieldRule>? = null,
    val kybExpectedDetails: KybExpectedDetailsRaw?,
    val kybRequiredDocumentGroups: List<String>?,
    /** Per-group document upload state, keyed by document category. */
    val kybDocumentGroups: Map<String, KybDocumentGroupStatus>? = null,
    /** Flat list of KYB documents already linked to this session. */
    val kybAddedDocuments: List<KybAddedDocument>? = null,
    /** Accepted document subtypes per document category. */
    val kybAcceptedDocumentSubtypes: Map<String, List<KybAcceptedDocumentSubtype>>? = null,
    /** Whether parties are notified by e-mail. */
    val kybNotifyPartiesByEmail: Boolean? = null,
    val kybDocumentSubtypeConfig: Map<String, KybDocSubtypeConfigRaw>?,
    val kybDocumentRequirements: KybDocumentRequirements?,
    val kybUboOwnershipThreshold: Double?,
    val kybShareholderOwnershipThreshold: Double?,
    val kybKeyPeoplePrefillFromRegistry: Boolean?,
    /** Person-side key people fields, as untyped entries from the server. */
    val kybKeyPeoplePersonFields: List<Any?>?,
    /** Company-side key people fields, as untyped entries from the server. */
    val kybKeyPeopleCompanyFields: List<Any?>?,
    val kybKeyPeopleOwnershipRequired: Boolean?,
    /** Whether a listed-company declaration is allowed. */
    val kybKeyPeopleAllowListedCompanyDeclaration: Boolean? = null,
    /** Declaration copy for listed companies. */
    val listedCompanyDeclaration: KybListedCompanyDeclaration? = null,
    val kybRoleSettings: List<KybRoleSettingRaw>?,
    val kybPrefilledParties: List<KybPrefilledParty>?,
    val keyPeoplePending: List<KeyPeoplePending>?,
    /** Geolocation step configuration. */
    val geolocation: GeolocationStep? = null,
    /** Biometric consent gate configuration. */
    val biometricConsent: BiometricConsentBlock? = null,
    /** Whether the full session should be recorded on video. */
    val recordFullSessionVideo: Boolean = false,
    val detectedCountry: String? = null,
    // Extracted data is only kept while a data review is pending.
    val dataReviewPending: Boolean = false,
    val extractedData: DocumentDataReviewExtracted? = null,
    val lastSubmission: LastSubmission? = null,
    /**
     * Features of the steps the server reports as kept. Null when the server
     * did not include the field.
     */
    val keptFeatures: List<String>? = null,
    // App name from the server. Null only when the server omitted the field.
    val appName: String? = null,
    // Session reference; blank values are stored as null.
    val sessionReference: String? = null,
) {
    // The comparison is exact and case-sensitive, so a null environment gives false, and so does
    // any other spelling such as "Sandbox".
    val isSandbox: Boolean get() = environment == "sandbox"

    // The current step if it is an event feature step, else the given fallback,
    // else the first non-backend event feature step from the features list.
    fun eventFlowStep(lastFeatureStep: SessionCurrentStep?): EventFlowStep? {
        // Only the features list is filtered to exclude backend-only steps. A non-null
        // lastFeatureStep is used as given, without checking isEventFeatureStep or isBackendOnly.
        // For example, if the current step is not an event feature step and no fallback is passed,
        // each entry in features is converted with SessionCurrentStep.from, and the first event
        // step that is not backend-only wins. If none qualifies, the method returns null.
        val featureStep = currentStep
            .takeIf { it.isEventFeatureStep }
            ?: lastFeatureStep
            ?: features
                .map(SessionCurrentStep::from)
                .firstOrNull { it.isEventFeatureStep && !it.isBackendOnly }
        // The name is always currentStepName, even when the step came from the fallback or the
        // features list. In those cases the name belongs to the current step, not to the step
        // chosen here.
        return featureStep?.let {
            EventFlowStep(it, currentStepName)
        }
    }

    // Each withUpdated method returns a new instance through the data class copy. The receiver is
    // unchanged, and every field that is not named keeps its value. This method updates
    // currentStep and currentStepName together so they stay paired. The name defaults to
    // step.value, so pass it explicitly to keep a different spelling.
    fun withUpdatedCurrentStep(step: SessionCurrentStep, name: String = step.value) = copy(currentStep = step, currentStepName = name)
    fun withUpdatedEnvironment(value: String?) = copy(environment = value)
    fun withUpdatedSandboxScenario(value: String?) = copy(sandboxScenario = value)
    fun withUpdatedStatus(newStatus: SessionStatus) = copy(status = newStatus)
    fun withUpdatedDocumentsAllowed(docs: DocumentsAllowed?) = copy(documentsAllowed = docs)
    fun withUpdatedIdVerificationMethods(methods: Map<String, CountryIdMethods>?) = copy(idVerificationMethods = methods)
    fun withUpdatedImageCaptureMethods(methods: List<ImageCaptureMethod>) = copy(imageCaptureMethodsAllowed = methods)
    fun withUpdatedImageCaptureReviewScreenEnabled(enabled: Boolean) = copy(isImageCaptureReviewScreenEnabled = enabled)
    fun withUpdatedDocumentSelfiePortraitMatchEnabled(enabled: Boolean) = copy(isDocumentSelfiePortraitMatchEnabled = enabled)
    fun withUpdatedFaceLivenessMethod(method: LivenessMethod?) = copy(faceLivenessMethod = method)
    fun withUpdatedFacePrivacyMode(enabled: Boolean) = copy(facePrivacyModeEnabled = enabled)
    fun withUpdatedFaceAudioRecordingEnabled(enabled: Boolean) = copy(faceAudioRecordingEnabled = enabled)
    fun withUpdatedDocumentAudioRecordingEnabled(enabled: Boolean) = copy(documentAudioRecordingEnabled = enabled)
    fun withUpdatedPoaDocumentsAllowed(docs: PoaDocumentsAllowed?) = copy(poaDocumentsAllowed = docs)
    fun withUpdatedPoaLanguagesAllowed(langs: Map<String, Boolean>?) = copy(poaLanguagesAllowed = langs)
    fun withUpdatedDocumentAiDocuments(documents: List<DocumentAiDocument>?) = copy(documentAiDocuments = documents)
    // Each parameter defaults to the current value, so callers pass only what changes. For
    // example, withUpdatedPhoneConfig(maxRetries = 3) keeps the phone number, check attempts and
    // channels. Passing null explicitly clears a field.
    fun withUpdatedPhoneConfig(
        phoneNumber: String? = this.phoneNumber,
        maxRetries: Int? = this.phoneMaxRetries,
        maxCheckAttempts: Int? = this.phoneMaxCheckAttempts,
        allowedChannels: PhoneAllowedChannels? = this.phoneAllowedChannels,
    ) = copy(
        phoneNumber = phoneNumber,
        phoneMaxRetries = maxRetries,
        phoneMaxCheckAttempts = maxCheckAttempts,
        phoneAllowedChannels = allowedChannels,
    )
    fun withUpdatedEmail(newEmail: String?) = copy(email = newEmail)
    fun withUpdatedOnlyCorporateEmailsAllowed(value: Boolean) = copy(onlyCorporateEmailsAllowed = value)
    fun withUpdatedEmailAlphanumericCode(value: Boolean) = copy(emailAlphanumericCode = value)
    fun withUpdatedQuestionnaire(q: Questionnaire?) = copy(questionnaire = q)
    fun withUpdatedMrzKey(key: String?) = copy(mrzKey = key)
    fun withUpdatedAllowNfcSkip(allow: Boolean) = copy(allowNfcSkip = allow)
    fun withUpdatedDocumentType(type: DocumentType?) = copy(documentType = type)
    fun withUpdatedCountry(countryCode: String?) = copy(country = countryCode)
    fun withUpdatedCountryExpected(countryCode: String?) = copy(countryExpected = countryCode)
    // Extracted data is dropped whenever pending is false. For example,
    // withUpdatedDataReview(false, x) stores null. A later withUpdatedDataReview(true, null) does
    // not bring x back, because the earlier data is not retained anywhere else.
    fun withUpdatedDataReview(pending: Boolean, extracted: DocumentDataReviewExtracted?) = copy(
        dataReviewPending = pending,
        extractedData = if (pending) extracted else null,
    )
    // The KYB setters replace the whole value. Lists and maps are not merged, so passing a
    // one-element list discards the previous entries, and passing null clears the field.
    fun withUpdatedKybCompany(company: KybCompanySummaryRaw?) = copy(kybCompany = company)
    fun withUpdatedKybRegistrySubStep(subStep: String?) = copy(kybRegistrySubStep = subStep)
    fun withUpdatedKybAcceptedCountries(countries: List<String>?) = copy(kybAcceptedCountries = countries)
    fun withUpdatedKybRegistryEnabledCountries(countries: List<String>?) = copy(kybRegistryEnabledCountries = countries)
    fun withUpdatedKybRequiredDocumentGroups(groups: List<String>?) = copy(kybRequiredDocumentGroups = groups)
    fun withUpdatedKybDocumentSubtypeConfig(config: Map<String, KybDocSubtypeConfigRaw>?) = copy(kybDocumentSubtypeConfig = config)
    fun withUpdatedKybDocumentRequirements(requirements: KybDocumentRequirements?) = copy(kybDocumentRequirements = requirements)
    fun withUpdatedKybRoleSettings(settings: List<KybRoleSettingRaw>?) = copy(kybRoleSettings = settings)
    fun withUpdatedKybPrefilledParties(parties: List<KybPrefilledParty>?) = copy(kybPrefilledParties = parties)
    // The defaults use this. to read the current properties. This matters for
    // listedCompanyDeclaration, whose parameter has the same name as the property. In the copy
    // call, the right-hand listedCompanyDeclaration refers to the parameter.
    fun withUpdatedKybKeyPeopleConfig(
        uboThreshold: Double? = this.kybUboOwnershipThreshold,
        shareholderThreshold: Double? = this.kybShareholderOwnershipThreshold,
        prefillFromRegistry: Boolean? = this.kybKeyPeoplePrefillFromRegistry,
        personFields: List<Any?>? = this.kybKeyPeoplePersonFields,
        companyFields: List<Any?>? = this.kybKeyPeopleCompanyFields,
        ownershipRequired: Boolean? = this.kybKeyPeopleOwnershipRequired,
        allowListedCompanyDeclaration: Boolean? = this.kybKeyPeopleAllowListedCompanyDeclaration,
        listedCompanyDeclaration: KybListedCompanyDeclaration? = this.listedCompanyDeclaration,
    ) = copy(
        kybUboOwnershipThreshold = uboThreshold,
        kybShareholderOwnershipThreshold = shareholderThreshold,
        kybKeyPeoplePrefillFromRegistry = prefillFromRegistry,
        kybKeyPeoplePersonFields = personFields,
        kybKeyPeopleCompanyFields = companyFields,
        kybKeyPeopleOwnershipRequired = ownershipRequired,
        kybKeyPeopleAllowListedCompanyDeclaration = allowListedCompanyDeclaration,
        listedCompanyDeclaration = listedCompanyDeclaration,
    )
    fun withUpdatedKeyPeoplePending(pending: List<KeyPeoplePending>?) = copy(keyPeoplePending = pending)
    fun withUpdatedGeolocation(step: GeolocationStep?) = copy(geolocation = step)
    // Both arguments are required and are written together, so updating only the JPKI block still
    // needs the current chipProtocol passed back in. Otherwise the chip protocol is cleared.
    fun withUpdatedJpki(chipProtocol: String?, jpki: JpkiStep?) = copy(chipProtocol = chipProtocol, jpki = jpki)
    fun withUpdatedBiometricConsent(block: BiometricConsentBlock?) = copy(biometricConsent = block)

    // Holds from(), which converts a raw payload into this class, and the feature-string parser
    // that from() uses.
    companion object {
        // A status that SessionStatus.fromJsonValue cannot map becomes NOT_STARTED. currentNodeId
        // is the nodeId of the first step whose status is "current"; it is null when there are no
        // steps or no match. Missing flags default to false, except
        // isDocumentSelfiePortraitMatchEnabled, which defaults to true. Document type codes that
        // fromCode maps to null are dropped. POA language values go through toInt(), and only a
        // result of 1 becomes true. The questionnaire is localised with DiditSdk.languageCode as
        // read during this call. keptFeatures is null when keptSteps is absent, and it skips steps
        // without a feature. A blank sessionReference such as " " becomes null.
        fun from(raw: SessionStepRaw) = SessionStepData(
            sessionId = raw.sessionId,
            currentStep = SessionCurrentStep.from(raw.currentStep),
            currentNodeId = raw.steps?.firstOrNull { it.status == "current" }?.nodeId,
            currentStepName = raw.currentStep,
            status = SessionStatus.fromJsonValue(raw.status) ?: SessionStatus.NOT_STARTED,
            features = parseFeatures(raw.features),
            whiteLabel = WhiteLabelConfig.from(raw.whiteLabelCustomization),
            environment = raw.environment,
            sandboxScenario = raw.sandboxScenario,
            documentsAllowed = DocumentsAllowed.from(raw.documentsAllowed),
            expectedDocumentTypes = raw.expectedDocumentTypes?.mapNotNull { DocumentType.fromCode(it) },
            country = raw.country,
            countryExpected = raw.countryExpected,
            documentType = raw.documentType?.let { DocumentType.fromApiString(it) },
            idVerificationMethods = CountryIdMethods.fromMap(raw.idVerificationMethods),
            imageCaptureMethodsAllowed = ImageCaptureMethod.fromList(raw.imageCaptureMethodsAllowed),
            isImageCaptureReviewScreenEnabled = raw.isImageCaptureReviewScreenEnabled ?: false,
            isDocumentSelfiePortraitMatchEnabled = raw.isDocumentSelfiePortraitMatchEnabled ?: true,
            documentAudioRecordingEnabled = raw.documentAudioRecordingEnabled ?: false,
            faceLivenessMethod = raw.faceLivenessMethod?.let { LivenessMethod.from(it) },
            facePrivacyModeEnabled = raw.facePrivacyModeEnabled ?: false,
            faceAudioRecordingEnabled = raw.faceAudioRecordingEnabled ?: false,
            poaDocumentsAllowed = PoaDocumentsAllowed.from(raw.poaDocumentsAllowed),
            poaLanguagesAllowed = raw.poaLanguagesAllowed?.mapValues { (_, v) -> v.toInt() == 1 },
            documentAiDocuments = raw.documentAiDocuments?.let { DocumentAiDocument.from(it) },
            phoneNumber = raw.phoneNumber,
            phoneMaxRetries = raw.phoneMaxRetries,
            phoneMaxCheckAttempts = raw.phoneMaxCheckAttempts,
            phoneAllowedChannels = PhoneAllowedChannels.from(raw.phoneAllowedChannels),
            email = raw.email,
            onlyCorporateEmailsAllowed = raw.onlyCorporateEmailsAllowed ?: false,
            emailAlphanumericCode = raw.emailAlphanumericCode ?: false,
            questionnaire = raw.questionnaire?.let { Questionnaire.from(it, DiditSdk.languageCode) },
            mrzKey = raw.mrzKey,
            allowNfcSkip = raw.allowNfcSkip ?: false,
            chipProtocol = raw.chipProtocol,
            jpki = raw.jpki,
            resubmitReasons = raw.resubmitReasons?.mapValues { (_, v) -> ResubmitReason.from(v) },
            kybCompany = raw.kybCompany,
            kybRegistrySubStep = raw.kybRegistrySubStep,
            kybAcceptedCountries = raw.kybAcceptedCountries,
            kybRegistryEnabledCountries = raw.kybRegistryEnabledCountries,
            kybRegistryFieldsConfig = parseKybRegistryFieldsConfig(raw.kybRegistryFieldsConfig),
            kybExpectedDetails = raw.kybExpectedDetails,
            kybRequiredDocumentGroups = raw.kybRequiredDocumentGroups,
            kybDocumentGroups = raw.kybDocumentGroups,
            kybAddedDocuments = raw.kybAddedDocuments,
            kybAcceptedDocumentSubtypes = raw.kybAcceptedDocumentSubtypes,
            kybNotifyPartiesByEmail = raw.kybNotifyPartiesByEmail,
            kybDocumentSubtypeConfig = raw.kybDocumentSubtypeConfig,
            kybDocumentRequirements = raw.kybDocumentRequirements,
            kybUboOwnershipThreshold = raw.kybUboOwnershipThreshold,
            kybShareholderOwnershipThreshold = raw.kybShareholderOwnershipThreshold,
            kybKeyPeoplePrefillFromRegistry = raw.kybKeyPeoplePrefillFromRegistry,
            kybKeyPeoplePersonFields = raw.kybKeyPeoplePersonFields,
            kybKeyPeopleCompanyFields = raw.kybKeyPeopleCompanyFields,
            kybKeyPeopleOwnershipRequired = raw.kybKeyPeopleOwnershipRequired,
            kybKeyPeopleAllowListedCompanyDeclaration = raw.kybKeyPeopleAllowListedCompanyDeclaration,
            listedCompanyDeclaration = raw.listedCompanyDeclaration,
            kybRoleSettings = raw.kybRoleSettings,
            kybPrefilledParties = raw.prefilledParties?.map { KybPrefilledParty.from(it) },
            keyPeoplePending = raw.keyPeoplePending?.map { KeyPeoplePending.from(it) },
            geolocation = raw.geolocation,
            biometricConsent = raw.biometricConsent,
            recordFullSessionVideo = raw.recordFullSessionVideo ?: false,
            detectedCountry = raw.detectedCountry,
            dataReviewPending = raw.dataReviewPending == true,
            extractedData = if (raw.dataReviewPending == true) raw.extractedData else null,
            lastSubmission = raw.lastSubmission,
            keptFeatures = raw.keptSteps?.mapNotNull { it.feature },
            appName = raw.appName,
            sessionReference = raw.sessionReference?.takeIf { it.isNotBlank() },
        )

        // Splits on "+", trims each part and drops empty parts. For example, "A + B++ " gives
        // ["A", "B"], and an empty string gives an empty list.
        private fun parseFeatures(features: String): List<String> = features
            .split("+")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }
}
