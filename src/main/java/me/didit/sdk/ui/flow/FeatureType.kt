package me.didit.sdk.ui.flow

import android.util.Log
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Feature types for the Didit verification flow.
 */
enum class FeatureType(val value: String) {
    /**
     * The API string for this entry is "OCR". fromValue("ID_VERIFICATION") therefore returns null.
     */
    ID_VERIFICATION("OCR"),
    NFC("NFC"),
    LIVENESS("LIVENESS"),
    PHONE_VERIFICATION("PHONE_VERIFICATION"),
    EMAIL_VERIFICATION("EMAIL_VERIFICATION"),
    PROOF_OF_ADDRESS("PROOF_OF_ADDRESS"),
    DOCUMENT_AI("DOCUMENT_AI"),
    QUESTIONNAIRE("QUESTIONNAIRE"),
    GEOLOCATION("GEOLOCATION"),
    BANK_VERIFICATION("BANK_VERIFICATION"),
    SIGNATURE("SIGNATURE"),
    UNKNOWN("UNKNOWN"),
    FACE_MATCH("FACE_MATCH"),
    AGE_ESTIMATION("AGE_ESTIMATION"),
    DATABASE_VALIDATION("DATABASE_VALIDATION"),
    AML("AML"),
    IP_ANALYSIS("IP_ANALYSIS"),
    // KYB features
    BUSINESS_VERIFICATION("BUSINESS_VERIFICATION"),
    KYB_REGISTRY("KYB_REGISTRY"),
    KYB_COMPANY_AML("KYB_COMPANY_AML"),
    KYB_DOCUMENTS("KYB_DOCUMENTS"),
    KYB_KEY_PEOPLE("KYB_KEY_PEOPLE"),
    // Legacy aliases
    FACE("FACE"),
    PHONE("PHONE"),
    EMAIL("EMAIL");

    /**
     * Whether this feature is shown in the stepper UI.
     */
    val isUIVisible: Boolean get() = when (this) {
        // This when is exhaustive with no else, so every new entry must be marked visible or
        // hidden. UNKNOWN is visible so that unrecognized features still appear as a step.
        ID_VERIFICATION, NFC, LIVENESS, AGE_ESTIMATION, FACE_MATCH,
        PHONE_VERIFICATION, EMAIL_VERIFICATION,
        PROOF_OF_ADDRESS, DOCUMENT_AI, QUESTIONNAIRE,
        GEOLOCATION, BANK_VERIFICATION, SIGNATURE,
        BUSINESS_VERIFICATION, KYB_REGISTRY, KYB_DOCUMENTS, KYB_KEY_PEOPLE,
        UNKNOWN -> true

        // FACE, PHONE, EMAIL and KYB_COMPANY_AML are hidden only as themselves. Their
        // displayFeature is visible, so parseFeatures still shows them.
        DATABASE_VALIDATION, AML, IP_ANALYSIS, FACE, PHONE, EMAIL, KYB_COMPANY_AML -> false
    }

    /**
     * Whether this feature is face-related.
     */
    val isFaceRelated: Boolean get() = when (this) {
        LIVENESS, AGE_ESTIMATION, FACE_MATCH, FACE -> true
        else -> false
    }

    /**
     * Whether this feature is KYB-related.
     */
    val isKybRelated: Boolean get() = when (this) {
        BUSINESS_VERIFICATION, KYB_REGISTRY, KYB_COMPANY_AML,
        KYB_DOCUMENTS, KYB_KEY_PEOPLE -> true
        else -> false
    }

    /**
     * Resolves to the feature type used for displaying the step UI.
     * E.g., FACE maps to LIVENESS, PHONE to PHONE_VERIFICATION, etc.
     */
    val displayFeature: FeatureType get() = when (this) {
        // Every alias must resolve to a visible entry, or parseFeatures drops it.
        FACE -> LIVENESS
        PHONE -> PHONE_VERIFICATION
        EMAIL -> EMAIL_VERIFICATION
        KYB_COMPANY_AML -> KYB_REGISTRY
        else -> this
    }

    /**
     * Human-readable label for UI display.
     */
    val label: String get() = when (this) {
        ID_VERIFICATION -> "ID Verification"
        NFC -> "NFC Verification"
        LIVENESS, FACE -> "Face Verification"
        AGE_ESTIMATION -> "Age Estimation"
        FACE_MATCH -> "Face Match"
        PHONE_VERIFICATION, PHONE -> "Phone Verification"
        EMAIL_VERIFICATION, EMAIL -> "Email Verification"
        PROOF_OF_ADDRESS -> "Proof of Address"
        DOCUMENT_AI -> "Documents"
        QUESTIONNAIRE -> "Questionnaire"
        GEOLOCATION -> "Location Verification"
        BANK_VERIFICATION -> "Bank Verification"
        SIGNATURE -> "Sign documents"
        BUSINESS_VERIFICATION -> "Business Verification"
        KYB_REGISTRY, KYB_COMPANY_AML -> "Company Data"
        KYB_DOCUMENTS -> "Company Documents"
        KYB_KEY_PEOPLE -> "Associated Parties"
        UNKNOWN -> "Additional Verification"
        // Hidden background checks have no friendly label and fall back to their raw API value.
        DATABASE_VALIDATION, AML, IP_ANALYSIS -> value
    }

    /**
     * Material icon name for the feature.
     */
    val iconName: String get() = when (this) {
        ID_VERIFICATION -> "badge"
        NFC -> "contactless"
        LIVENESS, FACE -> "face"
        AGE_ESTIMATION -> "calendar_today"
        FACE_MATCH -> "how_to_reg"
        PHONE_VERIFICATION, PHONE -> "phone"
        EMAIL_VERIFICATION, EMAIL -> "email"
        PROOF_OF_ADDRESS -> "home"
        DOCUMENT_AI -> "description"
        QUESTIONNAIRE -> "assignment"
        GEOLOCATION -> "location_on"
        BANK_VERIFICATION -> "account_balance"
        SIGNATURE -> "draw"
        BUSINESS_VERIFICATION -> "business"
        KYB_REGISTRY, KYB_COMPANY_AML -> "business"
        KYB_DOCUMENTS -> "description"
        KYB_KEY_PEOPLE -> "people"
        UNKNOWN -> "verified_user"
        DATABASE_VALIDATION, AML, IP_ANALYSIS -> "dns"
    }

    companion object {
        /**
         * Maps an API feature string to a [FeatureType], or null when the value is not recognized.
         */
        fun fromValue(value: String): FeatureType? =
            entries.firstOrNull { it.value == value }

        /**
         * Parses raw feature strings, resolves all legacy aliases (FACE, PHONE, EMAIL, KYB_COMPANY_AML),
         * and returns ordered (key, [FeatureType]) pairs for the stepper UI. Unrecognized strings are
         * shown as [UNKNOWN] steps keyed by their raw value; repeated strings yield one entry per
         * occurrence.
         *
         * FACE_MATCH is dropped when LIVENESS or AGE_ESTIMATION is present, so "Face Match" is not
         * shown as a separate step.
         */
        fun parseFeatures(featureStrings: List<String>): List<Pair<String, FeatureType>> {
            // A face-related primary step (liveness / age estimation) makes FACE_MATCH part of
            // that step, so we drop it and avoid rendering "Face Match" twice.
            val hasFaceAnalysis = featureStrings.any {
                // Only the raw strings LIVENESS and AGE_ESTIMATION count here; the FACE alias does
                // not set this flag.
                it == LIVENESS.value || it == AGE_ESTIMATION.value
            }

            val result = LinkedHashMap<String, Pair<String, FeatureType>>()
            // Occurrence count per raw feature string
            val occurrences = LinkedHashMap<String, Int>()
            for (resolved in featureStrings) {
                // Every unrecognized string becomes UNKNOWN, and the warning is logged once per
                // occurrence.
                val type = fromValue(resolved) ?: UNKNOWN.also {
                    if (SdkLogger.isEnabled) {
                        Log.w("DiditSDK", "[FeatureType] Unknown feature '$resolved', shown as an additional step")
                    }
                }
                val display = type.displayFeature
                // Hidden features are skipped before counting, so they never use up an occurrence
                // number.
                if (!display.isUIVisible || (display == FACE_MATCH && hasFaceAnalysis)) continue

                // Unknown features keep their raw string as the key, so two different unrecognized
                // features stay separate steps.
                val key = if (display == UNKNOWN) resolved else display.value
                val instance = (occurrences[resolved] ?: 0) + 1
                occurrences[resolved] = instance
                val uniqueKey = "$key#$instance"
                // Occurrences are counted per raw string, so aliases sharing a display key collide
                // here. For example, ["FACE", "LIVENESS"] both give "LIVENESS#1", and only the
                // first is kept. ["LIVENESS", "LIVENESS"] gives "#1" and "#2", so both are kept.
                if (result[uniqueKey] == null) {
                    result[uniqueKey] = Pair(key, display)
                }
            }
            // LinkedHashMap keeps first-seen order, so the steps follow the input order.
            return result.values.toList()
        }

        /**
         * Maps an in-progress [SessionCurrentStep] to the [FeatureType] we should show in the
         * transition/loading screen and the stepper "currently verifying" indicator.
         *
         * For a face-related step that is not in [features], the first face-related feature of
         * [features] is used instead, if there is one.
         */
        fun forStep(apiStep: SessionCurrentStep, features: List<FeatureType>): FeatureType? {
            // Background checks and FINISHED map to null, and that null is passed straight
            // through.
            val base = forStep(apiStep) ?: return null
            if (!base.isFaceRelated || base in features) return base
            // Example: step LIVENESS with features [AGE_ESTIMATION, NFC] gives AGE_ESTIMATION.
            // With no face-related feature, the mapped step is returned unchanged.
            return features.firstOrNull { it.isFaceRelated } ?: base
        }

        /**
         * The when has no else branch, so a new SessionCurrentStep value will not compile until it
         * is mapped here.
         */
        private fun forStep(apiStep: SessionCurrentStep): FeatureType? = when (apiStep) {
            SessionCurrentStep.OCR -> ID_VERIFICATION
            SessionCurrentStep.OCR_BACK -> ID_VERIFICATION
            SessionCurrentStep.NFC -> NFC
            SessionCurrentStep.LIVENESS -> LIVENESS
            SessionCurrentStep.FACE -> LIVENESS
            SessionCurrentStep.FACE_MATCH -> FACE_MATCH
            SessionCurrentStep.AGE_ESTIMATION -> AGE_ESTIMATION
            SessionCurrentStep.PHONE -> PHONE_VERIFICATION
            SessionCurrentStep.PHONE_VERIFICATION -> PHONE_VERIFICATION
            SessionCurrentStep.EMAIL -> EMAIL_VERIFICATION
            SessionCurrentStep.EMAIL_VERIFICATION -> EMAIL_VERIFICATION
            SessionCurrentStep.PROOF_OF_ADDRESS -> PROOF_OF_ADDRESS
            SessionCurrentStep.DOCUMENT_AI -> DOCUMENT_AI
            SessionCurrentStep.QUESTIONNAIRE -> QUESTIONNAIRE
            SessionCurrentStep.GEOLOCATION -> GEOLOCATION
            SessionCurrentStep.BANK_VERIFICATION -> BANK_VERIFICATION
            SessionCurrentStep.SIGNATURE -> SIGNATURE
            SessionCurrentStep.KYB_REGISTRY -> KYB_REGISTRY
            SessionCurrentStep.KYB_COMPANY_AML -> KYB_REGISTRY
            SessionCurrentStep.KYB_DOCUMENTS -> KYB_DOCUMENTS
            SessionCurrentStep.KYB_KEY_PEOPLE -> KYB_KEY_PEOPLE
            SessionCurrentStep.UNKNOWN -> UNKNOWN
            // Backend-only background checks — no user-facing transition
            SessionCurrentStep.DATABASE_VALIDATION -> null
            SessionCurrentStep.AML -> null
            SessionCurrentStep.IP_ANALYSIS -> null
            SessionCurrentStep.FINISHED -> null
        }
    }
}
