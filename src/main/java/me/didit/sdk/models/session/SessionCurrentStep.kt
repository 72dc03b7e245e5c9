package me.didit.sdk.models.session

import me.didit.sdk.models.SessionStatus

/**
 * A verification step as the API names it in `current_step`, `next_step` and the session's
 * features; [value] is that name. Names this build does not know map to [UNKNOWN].
 */
enum class SessionCurrentStep {
    OCR,
    OCR_BACK,
    NFC,
    FACE,
    LIVENESS,
    FACE_MATCH,
    AGE_ESTIMATION,
    PHONE,
    PHONE_VERIFICATION,
    EMAIL,
    EMAIL_VERIFICATION,
    PROOF_OF_ADDRESS,
    DOCUMENT_AI,
    QUESTIONNAIRE,
    GEOLOCATION,
    BANK_VERIFICATION,
    SIGNATURE,
    KYB_REGISTRY,
    KYB_COMPANY_AML,
    KYB_DOCUMENTS,
    KYB_KEY_PEOPLE,
    AML,
    IP_ANALYSIS,
    DATABASE_VALIDATION,
    FINISHED,
    UNKNOWN;

    val value: String get() = name

    /** Selfie-capture steps. */
    fun isFaceStep(): Boolean = this == FACE || this == LIVENESS || this == FACE_MATCH || this == AGE_ESTIMATION

    /** Business-verification steps, shown inside the KYB view. */
    val isKybStep: Boolean
        get() = this == KYB_REGISTRY || this == KYB_COMPANY_AML || this == KYB_DOCUMENTS || this == KYB_KEY_PEOPLE

    /** Steps whose screen runs the camera: document capture and selfie. */
    val ownsCamera: Boolean get() = this == OCR || this == OCR_BACK || isFaceStep()

    /** Checks the backend runs on its own, with no screen for the user. */
    val isBackendOnly: Boolean
        get() = this == AML || this == IP_ANALYSIS || this == DATABASE_VALIDATION || this == KYB_COMPANY_AML

    /** Steps reported as `feature_step` in analytics events: every step but FINISHED and UNKNOWN. */
    val isEventFeatureStep: Boolean get() = this != FINISHED && this != UNKNOWN

    /** Face checks the backend completes from the selfie just captured (face match, age estimation). */
    fun isFaceFamilyProcessing(): Boolean = this == FACE_MATCH || this == AGE_ESTIMATION

    /**
     * True while the backend is still analysing: a backend-only check outside KYB while the
     * session [status] is unknown, not started or in progress.
     */
    fun isPendingBackendAnalysis(status: SessionStatus?): Boolean =
        isBackendOnly && !isKybStep &&
            (status == null || status == SessionStatus.NOT_STARTED || status == SessionStatus.IN_PROGRESS)

    companion object {
        /** The step named [value], or [UNKNOWN]. */
        fun from(value: String): SessionCurrentStep = entries.firstOrNull { it.name == value } ?: UNKNOWN
    }
}
