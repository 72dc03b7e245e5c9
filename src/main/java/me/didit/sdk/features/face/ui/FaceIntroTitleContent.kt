/*
 * Renders the title section from the captured mode and from whether the coordinator's workflow has
 * a document.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.Composable
import me.didit.sdk.features.face.FaceCoordinator

private class FaceIntroTitleContent(
  private val mode: SelfieIntroMode,
  private val coordinator: FaceCoordinator,
) {
  @Composable
  private inline fun Content() {
    TitleSection(mode, coordinator.workflowHasDocument)
  }
}
