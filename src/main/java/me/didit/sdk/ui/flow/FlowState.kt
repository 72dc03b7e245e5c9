/*
 * Models the verification flow as a sealed set of states, so a when over FlowState must handle
 * every case; Transition and Step carry the session step involved.
 */
package me.didit.sdk.ui.flow

import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Represents the current state of the verification flow.
 */
sealed class FlowState {
    data object Start : FlowState()
    data class Transition(val step: SessionCurrentStep, val instanceNumber: Int) : FlowState()
    data class Step(val step: SessionCurrentStep, val id: Int = 0) : FlowState()
    data object AwaitingDecision : FlowState()
    data object Done : FlowState()
    data object Error : FlowState()
    data object ResubmitInfo : FlowState()
}
