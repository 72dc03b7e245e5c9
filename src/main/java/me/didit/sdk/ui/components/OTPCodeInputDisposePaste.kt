package me.didit.sdk.ui.components

import androidx.compose.runtime.DisposableEffectResult

// Hides the paste menu when OTPCodeInput's DisposableEffect is disposed.
class OTPCodeInputDisposePaste(
  private val hidePasteMenu: () -> Unit,
) : DisposableEffectResult {
  /**
   * Leaving composition closes any paste menu still open.
   */
  override fun dispose() {
    hidePasteMenu()
  }
}
