package me.didit.sdk.ui

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.Retained
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Mirror of [documentStepSetup] for the Proof of Address (PoA) step. Same start
 * + callbacks shape as the document flow.
 */
internal fun poaStepSetup(
    retainedPoa: Retained<PoaCoordinator>,
    flowState: FlowState,
    poaCoordinator: PoaCoordinator,
    coordinator: VerificationCoordinator,
) {
    // The start goes through startOnce keyed by flowState, and sessionStepData is read only when
    // that lambda actually runs.
    retainedPoa.startOnce(flowState) { poaCoordinator.start(DiditSdk.sessionStepData) }
    // The callbacks are reassigned on every call, so the latest coordinator passed in receives the
    // events.
    poaCoordinator.setOnComplete { step -> coordinator.handleStepComplete(step) }
    poaCoordinator.setOnResponse { response -> coordinator.handleStepResponse(response) }
}
