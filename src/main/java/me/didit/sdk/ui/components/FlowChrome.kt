package me.didit.sdk.ui.components

import androidx.compose.ui.focus.FocusRequester
import me.didit.sdk.ui.flow.NodePosition

/**
 * The header data a flow hands to its shell.
 */
data class FlowChrome(
    val stepWords: String? = null,
    val languageCode: String? = null,
    val onLanguage: () -> Unit = {},
    val languageFocus: FocusRequester? = null,
    /**
     * Node position; its index decides whether [repeatCounter] is shown.
     */
    val node: NodePosition? = null,
    /**
     * Whether the language menu is open.
     */
    val languageOpen: Boolean = false,
    val keepsStepLabelWhole: Boolean = false,
) {
    /** [stepWords] once the node index is at least 2, otherwise null. */
    val repeatCounter: String?
        get() = if ((node?.index ?: 0) >= 2) stepWords else null
}
