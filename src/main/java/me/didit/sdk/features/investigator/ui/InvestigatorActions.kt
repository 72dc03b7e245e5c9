/*
 * Bundles the investigator screen's callbacks; each default does nothing, so callers pass only the
 * handlers they need.
 */
package me.didit.sdk.features.investigator.ui

import me.didit.sdk.features.investigator.InvestigatorPhoto

class InvestigatorActions(
    val close: () -> Unit = {},
    val updateText: (value: String, limit: Int) -> Unit = { _, _ -> },
    val addPhoto: () -> Unit = {},
    val removePhoto: (InvestigatorPhoto) -> Unit = {},
    val send: () -> Unit = {},
    val redoSteps: (sessionId: String) -> Unit = {},
)
