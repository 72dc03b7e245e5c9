/*
 * Renders the tips section for the captured selfie intro mode.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.Composable

private class FaceIntroTipsContent(
  private val mode: SelfieIntroMode,
) {
  @Composable
  private inline fun Content() {
    TipsSection(mode)
  }
}
