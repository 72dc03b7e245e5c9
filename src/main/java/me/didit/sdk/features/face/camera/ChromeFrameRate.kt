/*
 * Picks a camera auto-exposure frame-rate range, derives a native frame rate from the sensor's
 * minimum frame duration, and thins a frame stream down to a maximum rate. aeTargetRange gives
 * each range two piecewise-linear penalties in milli-fps and keeps the cheapest range. Limiter
 * holds per-instance state, the last delivered timestamp and the accumulated drift, so each
 * instance should be fed one stream's timestamps.
 */
package me.didit.sdk.features.face.camera

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Frame-rate helpers following Chrome's camera frame-rate range selection.
 */
internal object ChromeFrameRate {
    // Device models with unreliable AE target FPS ranges.
    val AE_RANGE_BUGGY_MODELS = setOf("Pixel 3", "Pixel 3 XL")

    fun aeTargetRange(ranges: List<FpsRange>, frameRate: Int): FpsRange? {
        if (ranges.isEmpty()) return null
        // Ranges are treated as already in milli-fps when the first range's upper bound is above
        // 1000, and otherwise are scaled up from fps.
        val scale = if (ranges[0].upper > 1000) 1 else 1000
        val target = frameRate * 1000
        // A low lower bound and an upper bound near the target both lower the cost; at a 20 fps
        // target, [7,20] scores 7000 while [20,20] scores 56000 because its lower bound is past
        // the 8000 threshold, and a tie keeps the earlier range.
        return ranges.minWith(Comparator { a, b ->
            val aLower = a.lower * scale
            val aUpper = a.upper * scale
            val bLower = b.lower * scale
            val bUpper = b.upper * scale
            penalty(aLower, aUpper, target) - penalty(bLower, bUpper, target)
        })
    }

    private fun penalty(rangeLower: Int, rangeUpper: Int, target: Int): Int =
        progressivePenalty(rangeLower, MIN_FPS_THRESHOLD, MIN_FPS_LOW_VALUE_WEIGHT, MIN_FPS_HIGH_VALUE_WEIGHT) +
            progressivePenalty(
                abs(target - rangeUpper),
                MAX_FPS_DIFF_THRESHOLD,
                MAX_FPS_LOW_DIFF_WEIGHT,
                MAX_FPS_HIGH_DIFF_WEIGHT,
            )

    /**
     * Applies lowWeight up to threshold and highWeight beyond it, offset so both pieces meet at
     * threshold*lowWeight.
     */
    private fun progressivePenalty(diff: Int, threshold: Int, lowWeight: Int, highWeight: Int): Int =
        if (diff < threshold) diff * lowWeight else diff * highWeight + threshold * (lowWeight - highWeight)

    /**
     * Returns 0 when there is no manual sensor support or the duration is zero; 33_333_333 ns
     * gives 30.
     */
    fun nativeFrameRate(minFrameDurationNs: Long, hasManualSensor: Boolean): Int =
        if (hasManualSensor && minFrameDurationNs != 0L) {
            (NANOSECONDS_PER_SECOND / minFrameDurationNs).toInt()
        } else {
            0
        }

    class Limiter(maxFrameRate: Int) {
        private val targetDeltaUs: Long = (1_000_000.0 / maxFrameRate).roundToLong()
        private val maxDeltaDeviationUs: Long = (targetDeltaUs * MAX_DELTA_DEVIATION_FACTOR).toLong()
        private var lastDeliveredUs: Long = 0L
        private var accumulatedDriftUs: Long = 0L

        /**
         * Drops frames that arrive sooner than the target interval minus 20% minus the drift; each
         * kept frame adds its surplus to the drift, capped at half the interval, so a 20 fps limit
         * on 30 fps input drops a 33333 us frame, then keeps one at 66666 us with drift 16666. A
         * negative delta or a gap over one second resets the state and keeps the frame.
         */
        fun drop(timestampUs: Long): Boolean {
            val deltaUs = timestampUs - lastDeliveredUs
            if (deltaUs < 0L || deltaUs > MAX_TIME_BETWEEN_FRAMES_US) {
                lastDeliveredUs = timestampUs
                accumulatedDriftUs = 0L
                return false
            }
            return if (deltaUs < (targetDeltaUs - maxDeltaDeviationUs) - accumulatedDriftUs) {
                true
            } else {
                lastDeliveredUs = timestampUs
                accumulatedDriftUs = min(
                    accumulatedDriftUs + deltaUs - targetDeltaUs,
                    targetDeltaUs / 2,
                )
                false
            }
        }

        private companion object {
            const val MAX_TIME_BETWEEN_FRAMES_US = 1_000_000L
            const val MAX_DELTA_DEVIATION_FACTOR = 0.2f
        }
    }

    private const val NANOSECONDS_PER_SECOND = 1_000_000_000.0
    private const val MIN_FPS_THRESHOLD = 8_000
    private const val MIN_FPS_HIGH_VALUE_WEIGHT = 4
    private const val MIN_FPS_LOW_VALUE_WEIGHT = 1
    private const val MAX_FPS_DIFF_THRESHOLD = 5_000
    private const val MAX_FPS_HIGH_DIFF_WEIGHT = 3
    private const val MAX_FPS_LOW_DIFF_WEIGHT = 1
}
