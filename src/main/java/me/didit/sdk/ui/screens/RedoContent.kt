package me.didit.sdk.ui.screens

import me.didit.sdk.ui.flow.FeatureType

/** What the welcome screen shows when re-submitting declined steps. */
internal class RedoContent(
    visibleFeatures: List<FeatureType>,
    failureSummary: ResubmitPlan,
    keptWords: String?,
    /** App name for the redo text; null falls back to the flow's app name. */
    val appName: String?,
    hasFaceMatch: Boolean,
    /** Every redone and kept step is a selfie step. */
    val isSelfieOnly: Boolean,
) {
    /** The steps listed in place of the session's features. */
    val features: List<FeatureType> = visibleFeatures

    /** Step count, expiry and the "what to fix" lines. */
    val plan: ResubmitPlan = failureSummary

    /** The kept-data phrase, or null when nothing is kept. */
    val kept: String? = keptWords

    /** The selfie is matched against an ID, so selfie rows keep their detail text. */
    val matchesId: Boolean = hasFaceMatch
}
