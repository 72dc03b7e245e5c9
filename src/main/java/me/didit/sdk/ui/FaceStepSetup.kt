package me.didit.sdk.ui

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.Retained
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Configures the [FaceCoordinator] for a face-step phase: starts it once for
 * the given [FlowState], then wires the four coordinator callbacks to the
 * flow's step-complete / response / liveness-reset / error entry points.
 */
internal fun faceStepSetup(
    retainedFace: Retained<FaceCoordinator>,
    flowState: FlowState,
    faceCoordinator: FaceCoordinator,
    coordinator: VerificationCoordinator,
) {
    // This starts once per flowState through Retained, and sessionStepData is read only if the
    // start lambda runs.
    retainedFace.startOnce(flowState) { faceCoordinator.start(DiditSdk.sessionStepData) }
    faceCoordinator.setOnComplete { step -> coordinator.handleStepComplete(step) }
    faceCoordinator.setOnResponse { response -> coordinator.handleStepResponse(response) }
    // An active-liveness reset goes to resetBackendProcessing, not to step completion or error
    // handling.
    faceCoordinator.setOnActiveLivenessReset { coordinator.resetBackendProcessing() }
    // These assignments run on every call and replace earlier callbacks.
    faceCoordinator.setOnError { errorConfig -> coordinator.showError(errorConfig) }
}
