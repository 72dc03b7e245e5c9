package me.didit.sdk.ui.components

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween

internal const val STEP_SWAP_MS = 260
internal const val STEP_SWAP_SLIDE_DP = 24
private val EaseOut: Easing = CubicBezierEasing(0f, 0f, 0.58f, 1f)

/**
 * Bio-step content swap — ease-out fade plus a short horizontal slide; incoming
 * content slides in from the right and is drawn above the outgoing content.
 *
 * [reduceMotion] / [atOnce] → instantaneous replace; [keepsOutgoing] = false drops
 * the outgoing animation.
 */
internal fun stepSwap(
    reduceMotion: Boolean,
    atOnce: Boolean = false,
    keepsOutgoing: Boolean = true,
    density: Float,
): ContentTransform {
    if (reduceMotion || atOnce) {
        return EnterTransition.None togetherWith ExitTransition.None
    }
    // At density 2.75, 24 × 2.75 gives a 66 px slide. toInt() drops any fraction.
    val slidePx = (STEP_SWAP_SLIDE_DP * density).toInt()
    val spec = tween<Float>(STEP_SWAP_MS, easing = EaseOut)
    // The slide needs its own IntOffset tween because spec is typed Float. A positive offset
    // starts the content to the right.
    val enter = fadeIn(spec) + slideInHorizontally(tween(STEP_SWAP_MS, easing = EaseOut)) { slidePx }
    val exit = if (keepsOutgoing) {
        // A negative target moves the outgoing content off to the left.
        fadeOut(spec) + slideOutHorizontally(tween(STEP_SWAP_MS, easing = EaseOut)) { -slidePx }
    } else {
        // The old content vanishes at once while the new one fades and slides in.
        ExitTransition.None
    }
    // A z-index of 1 draws the incoming content above the outgoing content.
    return (enter togetherWith exit).apply { targetContentZIndex = 1f }
}
