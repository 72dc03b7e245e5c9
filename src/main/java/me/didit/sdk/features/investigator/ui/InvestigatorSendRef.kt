/*
 * Callable wrapper that forwards each call to the controller's send, passing nothing else.
 */
package me.didit.sdk.features.investigator.ui

import me.didit.sdk.features.investigator.InvestigatorController

internal class InvestigatorSendRef(private val receiver: InvestigatorController) {

    operator fun invoke() {
        receiver.send()
    }
}
