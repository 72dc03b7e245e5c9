package me.didit.sdk.ui.components

import androidx.compose.foundation.ScrollState

/** Scrolls to the target, jumping instead of animating when reduce motion is on. */
internal suspend fun scrollToTarget(
    reduceMotion: Boolean,
    state: ScrollState,
    target: Int
) {
    // scrollTo jumps in one step, so no movement is shown.
    if (reduceMotion) {
        state.scrollTo(target)
    } else {
        state.animateScrollTo(target)
    }
}
