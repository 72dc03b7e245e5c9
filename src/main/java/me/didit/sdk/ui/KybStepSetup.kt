package me.didit.sdk.ui

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.Retained
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Mirror of [documentStepSetup] for the KYB (Know Your Business) step. Wires
 * the [KybCoordinator]'s callbacks to the flow's step-complete / response /
 * step-changed entry points.
 */
internal fun kybStepSetup(
    retainedKyb: Retained<KybCoordinator>,
    flowState: FlowState,
    kybCoordinator: KybCoordinator,
    step: SessionCurrentStep,
    coordinator: VerificationCoordinator,
) {
    // Unlike PoA and face, the start call also receives the current step. It runs only when
    // startOnce lets it.
    retainedKyb.startOnce(flowState) { kybCoordinator.start(step, DiditSdk.sessionStepData) }
    // The name completedStep keeps the step parameter from being shadowed.
    kybCoordinator.setOnComplete { completedStep -> coordinator.handleStepComplete(completedStep) }
    kybCoordinator.setOnResponse { response -> coordinator.handleStepResponse(response) }
    // Step changes inside KYB go to their own handler, apart from completion.
    kybCoordinator.setOnStepChanged { changedStep -> coordinator.handleKybStepChanged(changedStep) }
}
