/*
 * Lays out the face intro board for one selfie mode: a scrollable, padded column that gets the
 * available height and the mode's loop height, with a title, a mode-specific video loop, optional
 * content under the loop, and tips. The title and loop both read the same captured mode. The
 * FLASHING loop is passed the inverse of the shared isLoading flag, so it recomposes whenever that
 * state changes.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.ui.theme.DiditDimensions

/**
 * The four constructor values are captured once. Only isLoading is read as Compose state, so it is
 * the only one whose changes trigger recomposition here.
 */
private class FaceIntroBoardContent(
  private val mode: SelfieIntroMode,
  private val introScroll: ScrollState,
  private val coordinator: FaceCoordinator,
  private val isLoading: MutableState<Boolean>,
) {
  @Composable
  private inline fun BoxWithConstraintsScope.Content() {
    // Available height in pixels from the incoming constraints.
    FittedLoopColumn(viewportHeight = constraints.maxHeight, board = mode.boardLoopHeight, modifier =
          Modifier.verticalScroll(introScroll).padding(DiditDimensions.spacingLG),
          title = {TitleSection(mode, coordinator.workflowHasDocument)}, loop = {
          when(mode) {
                  SelfieIntroMode.SELFIE ->       SelfieIntroVideo(SelfieLoop.SELFIE,
                        stringResource(R.string.didit_face_intro_video_label),)
                  SelfieIntroMode.AGE -> SelfieIntroVideo(SelfieLoop.AGE,
                        stringResource(R.string.didit_face_intro_video_label_age))
                  // When introAppName returns null, the generic match label is used. Otherwise the
                  // app name fills the argument of the match label.
                  SelfieIntroMode.MATCH -> {val labelAppName=introAppName(); val label=labelAppName?.let {
                    stringResource(R.string.didit_face_intro_video_label_match, it) } ?:
                    stringResource(R.string.didit_face_intro_video_label_match_generic); SelfieIntroVideo(SelfieLoop.MATCH,
                        label)}
                  // Only FLASHING also gets the flash colour chips under the loop. Every other
                  // mode passes null. The loop choice above repeats FaceIntroVideoContent, so
                  // change both together.
                  SelfieIntroMode.FLASHING -> FlashIntroLoop(!isLoading.value)
                }
        }, underLoop = if(mode==SelfieIntroMode.FLASHING)
          {{ FlashColourChips() }} else null,
          tips = {TipsSection(mode)})
  }
}
