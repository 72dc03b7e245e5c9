package me.didit.sdk.ui.components

import me.didit.sdk.ui.flow.FeatureType

/** Rough seconds a user spends on one step of [feature]; background checks take none. */
private fun stepSeconds(feature: FeatureType): Int = when (feature.displayFeature) {
    FeatureType.ID_VERIFICATION, FeatureType.PROOF_OF_ADDRESS, FeatureType.DOCUMENT_AI -> 60
    FeatureType.NFC, FeatureType.PHONE_VERIFICATION, FeatureType.EMAIL_VERIFICATION,
    FeatureType.SIGNATURE -> 45
    FeatureType.LIVENESS, FeatureType.FACE_MATCH, FeatureType.AGE_ESTIMATION -> 30
    FeatureType.QUESTIONNAIRE, FeatureType.BANK_VERIFICATION -> 90
    FeatureType.GEOLOCATION -> 15
    FeatureType.BUSINESS_VERIFICATION, FeatureType.KYB_REGISTRY, FeatureType.KYB_DOCUMENTS,
    FeatureType.KYB_KEY_PEOPLE -> 120
    FeatureType.UNKNOWN -> 30
    else -> 0
}

/** Whole minutes the [features] take, rounded up and never less than one. */
fun estimatedMinutes(features: List<FeatureType>): Int =
    ((features.sumOf(::stepSeconds) + 59) / 60).coerceAtLeast(1)
