package me.didit.sdk.ui

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.Retained
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Configures the [DocumentCoordinator] for a document-step phase: starts it
 * once for the given [FlowState] (via [Retained]), then wires the two
 * coordinator callbacks to the flow's step-complete and response entry points.
 */
internal fun documentStepSetup(
    retainedDocument: Retained<DocumentCoordinator>,
    flowState: FlowState,
    documentCoordinator: DocumentCoordinator,
    step: SessionCurrentStep,
    coordinator: VerificationCoordinator,
) {
    // The current step is passed to start along with sessionStepData. This runs only when
    // startOnce lets it.
    retainedDocument.startOnce(flowState) { documentCoordinator.start(step, DiditSdk.sessionStepData) }
    // The name completedStep keeps the step parameter from being shadowed. Both callbacks are
    // replaced on every call.
    documentCoordinator.setOnComplete { completedStep -> coordinator.handleStepComplete(completedStep) }
    documentCoordinator.setOnResponse { response -> coordinator.handleStepResponse(response) }
}
