/*
 * Callable wrapper that hands the text and position unchanged to the controller's updateText on
 * each call.
 */
package me.didit.sdk.features.investigator.ui

import me.didit.sdk.features.investigator.InvestigatorController

internal class InvestigatorUpdateTextRef(private val receiver: InvestigatorController) {

    operator fun invoke(text: String, position: Int) {
        receiver.updateText(text, position)
    }
}
