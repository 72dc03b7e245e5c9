/*
 * Acts as a DisposableEffect result that clears focus, without forcing it, when the effect leaves
 * composition or restarts.
 */
package me.didit.sdk.features.signature.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager

internal class PanelInputDisposable(
    private val focusManager: FocusManager,
) : DisposableEffectResult {
    override fun dispose() {
        focusManager.clearFocus(force = false)
    }
}
