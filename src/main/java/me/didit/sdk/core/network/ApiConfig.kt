package me.didit.sdk.core.network

import me.didit.sdk.DiditSdk

/**
 * Backend environment configuration. Single source of truth for all endpoint URLs.
 */
object ApiConfig {

    /**
     * Current SDK environment. Assignments are ignored; the value stays at its initial one.
     */
    var environment: SdkEnvironment = SdkEnvironment.PRODUCTION
        set(value) {}

    /**
     * Override for the base URL, e.g. a stub backend on this machine in an example or a test;
     * null uses [environment]'s. Set it before `DiditSdk.initialize`, which builds the API client
     * on [baseUrl]. No trailing "/": endpoint paths start with one.
     */
    var debugBaseUrlOverride: String? = null

    /**
     * Override for the ConnectID participants directory, e.g. a stand-in on this machine in an
     * example or a test; null reads the directory's own address.
     */
    var connectIdParticipantsOverride: String? = null

    /**
     * Base URL for the verification API, derived from [environment], or the override if set.
     */
    val baseUrl: String
        get() = debugBaseUrlOverride ?: environment.verificationBaseUrl

    /**
     * Base URL for the web (session page) UI, derived from [environment].
     */
    val webUrl: String
        get() = environment.webBaseUrl

    /**
     * Generates the web URL for a verification session.
     *
     * @param token Session token (defaults to current configured session token).
     * @param language Language code (defaults to the SDK's configured language).
     * @return Full URL to the session page, or null if no token available.
     */
    fun sessionPageUrl(
        token: String? = DiditSdk.sessionToken,
        language: String = DiditSdk.languageCode
    ): String? {
        // The defaults are evaluated on each call, so they follow the SDK's current token and
        // language. For example, language "en" and token "abc" give webUrl + "/en/session/abc".
        if (token == null) return null
        return "$webUrl/$language/session/$token"
    }

    /**
     * Endpoint paths used by the SDK.
     */
    object Endpoints {
        // V3 endpoints
        const val DOCUMENT_AI_DOCUMENTS = "/v3/document-ai/documents/"

        // Sandbox endpoints
        const val SANDBOX_SCENARIOS = "/v1/sandbox/scenarios/"

        /**
         * The id is inserted as given, without URL encoding, so a "/" in it changes the path.
         */
        fun sandboxArm(sessionId: String) = "/v3/session/$sessionId/sandbox/arm/"

        // V2 endpoints
        const val QUESTIONNAIRE_SUBMIT = "/v2/questionnaire/submit/"

        // Bank Verification endpoints (v2)
        const val BANK_CONFIG = "/v2/session/bank-verification/config/"
        /**
         * Every path here starts and ends with "/". The leading one is what url() relies on to
         * join it to baseUrl.
         */
        const val BANK_INSTITUTIONS = "/v2/session/bank-verification/institutions/"
        const val BANK_START = "/v2/session/bank-verification/start/"
        const val BANK_CONTINUE = "/v2/session/bank-verification/continue/"
        const val BANK_MICRODEPOSITS = "/v2/session/bank-verification/microdeposits/"
        const val BANK_STATEMENT = "/v2/session/bank-verification/statement/"
        /**
         * These builders insert verificationId unencoded. For example, "v1" gives
         * "/v2/session/bank-verification/v1/status/".
         */
        fun bankStatus(verificationId: String) = "/v2/session/bank-verification/$verificationId/status/"
        fun bankCancel(verificationId: String) = "/v2/session/bank-verification/$verificationId/cancel/"
        fun bankSubmitCredentials(verificationId: String) = "/v2/session/bank-verification/$verificationId/submit-credentials/"
        fun bankSelectAccount(verificationId: String) = "/v2/session/bank-verification/$verificationId/select-account/"
        fun bankSubmitAccount(verificationId: String) = "/v2/session/bank-verification/$verificationId/submit-account/"
        fun bankConfirmHolder(verificationId: String) = "/v2/session/bank-verification/$verificationId/confirm-holder/"
        fun bankVerifyDeposits(verificationId: String) = "/v2/session/bank-verification/$verificationId/microdeposits/verify/"

        // Signature Verification endpoints (v2)
        const val SIGNATURE = "/v2/session/signature/"
        const val SIGNATURE_CONTINUE = "/v2/session/signature/continue/"
        const val SIGNATURE_SIGN = "/v2/session/signature/sign/"
        const val SIGNATURE_DECLINE = "/v2/session/signature/decline/"
        const val SIGNATURE_REOPEN = "/v2/session/signature/reopen/"
        const val SIGNATURE_CODE = "/v2/session/signature/code/"
        fun signatureDocument(documentId: String) = "/v2/session/signature/documents/$documentId/file/"
        fun signatureConsent(documentId: String) = "/v2/session/signature/documents/$documentId/consent/"

        // Geolocation endpoints (v2)
        const val GEOLOCATION_SUBMIT = "/v2/geolocation/"

        // KYC / ID Verification endpoints (v1)
        const val ID_VERIFICATION_LOOKUP = "/v1/kyc/id-verification/lookup/"
        const val ID_VERIFICATION_WALLET_START = "/v1/kyc/id-verification/wallet/start/"
        const val ID_VERIFICATION_WALLET_STATUS = "/v1/kyc/id-verification/wallet/status/"
        const val ID_VERIFICATION_WALLET_ACTION = "/v1/kyc/id-verification/wallet/action/"
        /**
         * This path extends ID_VERIFICATION_LOOKUP, so prefix matching on paths would match both.
         */
        const val ID_VERIFICATION_LOOKUP_STATUS = "/v1/kyc/id-verification/lookup/status/"

        // KYB endpoints (v1)
        const val KYB_COMPANY_TYPES = "/v1/kyb/company-types/"
        const val KYB_SEARCH = "/v1/kyb/search/"
        /**
         * This path extends KYB_SEARCH in the same way.
         */
        const val KYB_SEARCH_STATUS = "/v1/kyb/search/status/"
        const val KYB_SELECT = "/v1/kyb/select/"
        const val KYB_SUBMIT = "/v1/kyb/submit/"
        const val KYB_DOCUMENTS = "/v1/kyb/documents/"
        const val KYB_KEY_PEOPLE = "/v1/kyb/key-people/"

        // PoA (Proof of Address) OCR (v2)
        const val POA_OCR = "/v2/poa/ocr/"

        // KYC / OCR endpoints (v1)
        const val OCR = "/v1/kyc/ocr/"
        const val OCR_DATA_REVIEW = "/v1/kyc/ocr/data-review/"
        const val NFC = "/v1/kyc/epassport/"
        const val SKIP_NFC = "/v1/kyc/epassport/skip/"

        // KYC / JPKI endpoints (v1)
        const val JPKI = "/v1/kyc/jpki/"

        // Phone/Email verification endpoints (v1)
        const val PHONE_VERIFY = "/v1/phone/verify/"
        const val PHONE_VERIFY_CHECK = "/v1/phone/verify/check/"
        const val PHONE_VERIFY_STATUS = "/v1/phone/verify/status/"
        const val EMAIL_VERIFY = "/v1/email/verify/"
        const val EMAIL_VERIFY_CHECK = "/v1/email/verify/check/"

        // Session / Biometric endpoints (v1)
        const val FACE_ANALYZE = "/v1/face/analyze/"
        const val BIOMETRIC_CONSENT = "/v1/session/biometric-consent/"
        const val SESSION_STEP = "/v1/session/current-step/"

        // Workflow session (unilink)
        fun workflowSession(workflowId: String) = "/v1/session/unilink/$workflowId/"

        // Session analytics event ingest
        fun events(sessionId: String) = "/v1/session/$sessionId/events/create/"
    }

    /**
     * URL for a given endpoint.
     */
    fun url(endpoint: String): String {
        // This is plain concatenation with no separator added. Because endpoints begin with "/", a
        // baseUrl ending in "/" would produce "//".
        return baseUrl + endpoint
    }
}
