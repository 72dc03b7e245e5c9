/*
 * Compose effect cleanup that tells the callback the sheet is hidden by passing false on dispose.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.DisposableEffectResult

class BottomControlsSheetDisposable(
  private val onSheetShownChange: (Boolean) -> Unit,
) : DisposableEffectResult {
  override fun dispose() {
    onSheetShownChange(false)
  }
}
