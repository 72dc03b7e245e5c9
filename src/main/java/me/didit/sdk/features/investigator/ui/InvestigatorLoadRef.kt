/*
 * Callable wrapper that forwards each call to the controller's load, passing no arguments.
 */
package me.didit.sdk.features.investigator.ui

import me.didit.sdk.features.investigator.InvestigatorController

internal class InvestigatorLoadRef(private val receiver: InvestigatorController) {

    operator fun invoke() {
        receiver.load()
    }
}
