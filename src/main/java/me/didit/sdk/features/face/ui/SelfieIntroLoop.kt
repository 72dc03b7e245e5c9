package me.didit.sdk.features.face.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R

/**
 * The how-to loop of the intro [mode] with its spoken label: the flash loop for FLASHING, the
 * matching selfie video otherwise. With [play] false the loop holds its still.
 */
@Composable
internal fun SelfieIntroLoop(mode: SelfieIntroMode, play: Boolean) {
    val (loop, label) = when (mode) {
        SelfieIntroMode.FLASHING -> return FlashIntroLoop(play = play)
        SelfieIntroMode.SELFIE -> SelfieLoop.SELFIE to stringResource(R.string.didit_face_intro_video_label)
        SelfieIntroMode.AGE -> SelfieLoop.AGE to stringResource(R.string.didit_face_intro_video_label_age)
        SelfieIntroMode.MATCH -> SelfieLoop.MATCH to (
            introAppName()?.let { stringResource(R.string.didit_face_intro_video_label_match, it) }
                ?: stringResource(R.string.didit_face_intro_video_label_match_generic)
            )
    }
    SelfieIntroVideo(loop, label, play = play)
}
