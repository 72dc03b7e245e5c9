/*
 * Represents the investigator screen's states, where only Ready carries an InvestigatorPayload.
 */
package me.didit.sdk.features.investigator

sealed interface InvestigatorState {
    data object Loading : InvestigatorState

    data object Unavailable : InvestigatorState

    data object Failed : InvestigatorState

    data class Ready(val payload: InvestigatorPayload) : InvestigatorState
}
