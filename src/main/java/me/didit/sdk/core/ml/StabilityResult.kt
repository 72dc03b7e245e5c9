/*
 * Reports stability: too few frames so far, or stable or unstable with the largest difference.
 */
package me.didit.sdk.core.ml

sealed class StabilityResult {
    data class NeedMoreFrames(val current: Int, val required: Int) : StabilityResult()
    data class Stable(val maxDiff: Float) : StabilityResult()
    data class Unstable(val maxDiff: Float) : StabilityResult()
}
