/*
 * Holds shared animation easing curves and four integer durations, ordered from shortest to
 * longest, so screens can use named timing values.
 */
package me.didit.sdk.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

/**
 * Didit Verification Flow motion tokens.
 */
object FlowMotion {
    val standard: CubicBezierEasing = CubicBezierEasing(0.20f, 0.80f, 0.20f, 1.00f)
    val emphasized: CubicBezierEasing = CubicBezierEasing(0.32f, 0.72f, 0.00f, 1.00f)
    val enter: CubicBezierEasing = CubicBezierEasing(0.16f, 1.00f, 0.30f, 1.00f)
    val exit: CubicBezierEasing = CubicBezierEasing(0.70f, 0.00f, 0.84f, 0.00f)
    /**
     * The second control point's y of 1.56 is above 1, so this curve overshoots its end value
     * before settling.
     */
    val spring: CubicBezierEasing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1.00f)

    const val FAST = 160
    const val BASE = 200
    const val SLOW = 320
    const val ENTER = 460
}
