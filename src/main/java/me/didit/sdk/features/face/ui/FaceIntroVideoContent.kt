/*
 * Picks the intro loop and its label for the captured mode, using the same branches as the loop in
 * FaceIntroBoardContent. For FLASHING, the flash loop is passed true only while isLoading is
 * false.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R

private class FaceIntroVideoContent(
  private val mode: SelfieIntroMode,
  private val isLoading: MutableState<Boolean>,
) {
  @Composable
  private inline fun Content() {
    when(mode) {
      SelfieIntroMode.SELFIE ->       SelfieIntroVideo(SelfieLoop.SELFIE,
            stringResource(R.string.didit_face_intro_video_label),)
      SelfieIntroMode.AGE -> SelfieIntroVideo(SelfieLoop.AGE,
            stringResource(R.string.didit_face_intro_video_label_age))
      // A null app name falls back to the generic match label. Otherwise the name is formatted
      // into the match label.
      SelfieIntroMode.MATCH -> {val labelAppName=introAppName(); val label=labelAppName?.let {
        stringResource(R.string.didit_face_intro_video_label_match, it) } ?:
        stringResource(R.string.didit_face_intro_video_label_match_generic); SelfieIntroVideo(SelfieLoop.MATCH,
            label)}
      SelfieIntroMode.FLASHING -> FlashIntroLoop(!isLoading.value)
    }
  }
}
