package me.didit.sdk.models.session

/**
 * Where the flow is, for analytics: the feature being verified and the backend's raw current
 * step name.
 */
internal data class EventFlowStep(
    val featureStep: SessionCurrentStep,
    val sessionStep: String,
)
