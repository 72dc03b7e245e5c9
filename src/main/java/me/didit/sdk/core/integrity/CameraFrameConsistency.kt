package me.didit.sdk.core.integrity

import kotlin.math.abs

/**
 * Checks that delivered frames and capture results describe the same exposures: each frame's
 * timestamp should match the sensor timestamp of a capture result. It also counts results
 * with missing, non-positive or out-of-range metadata, out-of-order timestamps, and (with a
 * realtime timestamp source) frames stamped far from the current clock.
 *
 * [onResult] / [onFrame] arrive on different camera handler threads, so callers serialise
 * access.
 */
class CameraFrameConsistency(
    private val exposureRangeNs: LongRange?,
    private val isoRange: LongRange?,
    private val realtimeTimestamps: Boolean,
) {
    var framesUnmatched: Int = 0
        private set
    var framesMatched: Int = 0
        private set
    var framesDropped: Int = 0
        private set
    var framesOutOfOrder: Int = 0
        private set
    var framesOffClock: Int = 0
        private set
    var framesSeen: Int = 0
        private set
    var resultsSeen: Int = 0
        private set
    var resultsOutOfOrder: Int = 0
        private set
    var resultsOutOfRange: Int = 0
        private set
    var resultsNonPositive: Int = 0
        private set
    var resultsMetadataMissing: Int = 0
        private set

    /** Sensor timestamps of recent pipeline results, a bounded ring. */
    private val results = LongArray(RESULT_RING)
    private var resultHead = 0
    private var resultCount = 0
    private var newestResultNs: Long = Long.MIN_VALUE
    private var lastFrameNs: Long = Long.MIN_VALUE

    /** Frames seen since one paired with a result. */
    private var framesSinceMatch = 0

    private val pending = LongArray(PENDING_LIMIT)
    private var pendingCount = 0
    private var resultsMetadataUnusable = 0

    fun onResult(sensorTimestampNs: Long?, exposureNs: Long?, iso: Int?) {
        resultsSeen++
        val metadataMissing = exposureNs == null || iso == null
        val nonPositive = (exposureNs != null && exposureNs <= 0) || (iso != null && iso <= 0)
        if (metadataMissing) resultsMetadataMissing++
        if (nonPositive) resultsNonPositive++
        if (metadataMissing || nonPositive) resultsMetadataUnusable++
        // Values beyond twice the advertised range count as out of range.
        if (outOfRange(exposureNs, exposureRangeNs) || outOfRange(iso?.toLong(), isoRange)) {
            resultsOutOfRange++
        }
        // A result without a sensor timestamp cannot be paired with a frame.
        val stamp = sensorTimestampNs ?: return
        // An out-of-order result is still stored for pairing but never moves newestResultNs
        // backwards, so the one-second due check stays anchored to the newest result.
        if (stamp <= newestResultNs) resultsOutOfOrder++ else newestResultNs = stamp
        results[resultHead] = stamp
        // Once 512 results are stored, each new one overwrites the oldest slot, so a frame can
        // only pair with one of the last 512 results.
        resultHead = (resultHead + 1) % RESULT_RING
        if (resultCount < RESULT_RING) resultCount++
        resolvePending()
    }

    fun onFrame(timestampNs: Long, nowRealtimeNs: Long) {
        framesSeen++
        framesSinceMatch++
        if (timestampNs <= lastFrameNs) framesOutOfOrder++
        lastFrameNs = timestampNs

        // With a realtime timestamp source, a frame stamped far from now is off the clock.
        if (realtimeTimestamps && abs(nowRealtimeNs - timestampNs) > CLOCK_TOLERANCE_NS) {
            framesOffClock++
        }

        // Bound memory: when full, the oldest pending frame is dropped and counted as
        // unmatched.
        if (pendingCount == PENDING_LIMIT) {
            // The shift keeps pending in arrival order, so the frame dropped is always the oldest.
            framesDropped++
            framesUnmatched++
            System.arraycopy(pending, 1, pending, 0, PENDING_LIMIT - 1)
            pendingCount--
        }
        pending[pendingCount++] = timestampNs
        resolvePending()
    }

    /**
     * `true` when the frame and result streams strongly disagree, `false` when they agree,
     * or `null` for too short or inconclusive a capture. Weaker signals only surface in
     * [counters].
     */
    fun verdict(): Boolean? {
        // Settle any frames that became due or matched since the last callback before counting.
        resolvePending()
        // Fewer than 20 frames or no result at all gives no verdict.
        if (framesSeen < MIN_FRAMES || resultsSeen == 0) return null
        val paired = framesMatched + framesUnmatched
        // Half or more of the settled frames lacking a result counts as disagreement. For example,
        // 10 matched and 10 unmatched gives true.
        if (paired >= MIN_FRAMES && framesUnmatched * 2 >= paired) return true
        if (framesOutOfOrder * 2 >= framesSeen) return true
        if (framesOffClock * 2 >= framesSeen) return true
        if (resultsSeen >= MIN_FRAMES && resultsOutOfOrder * 2 >= resultsSeen) return true

        val metadataGap = resultsMetadataUnusable * 2 >= resultsSeen
        // Agreement also needs a frame paired within the last 20 frames, and at least half the
        // results carrying usable exposure and ISO.
        if (paired >= MIN_FRAMES && framesSinceMatch < MIN_FRAMES && !metadataGap) {
            return false
        }
        return null
    }

    fun counters(): Map<String, Int> = mapOf(
        "frames" to framesSeen,
        "frames_matched" to framesMatched,
        "frames_unmatched" to framesUnmatched,
        "frames_out_of_order" to framesOutOfOrder,
        "frames_off_clock" to framesOffClock,
        "results" to resultsSeen,
        "results_out_of_order" to resultsOutOfOrder,
        "results_out_of_range" to resultsOutOfRange,
        "results_non_positive" to resultsNonPositive,
        "results_metadata_missing" to resultsMetadataMissing,
        "frames_dropped" to framesDropped,
        "frames_since_match" to framesSinceMatch,
    )

    private fun resolvePending() {
        // Without any result, frames stay pending until the 64-frame limit starts dropping them.
        if (resultCount == 0 || pendingCount == 0) return
        var kept = 0
        for (i in 0 until pendingCount) {
            val stamp = pending[i]
            when {
                hasResult(stamp) -> {
                    framesMatched++
                    // How many pending frames arrived after this one.
                    framesSinceMatch = pendingCount - 1 - i
                }
                // No result for a frame more than a second older than the newest result:
                // it is unmatched. Otherwise keep it for a later result.
                newestResultNs - stamp > RESULT_DUE_NS -> framesUnmatched++
                else -> pending[kept++] = stamp
            }
        }
        // Kept frames are compacted to the front in their original order.
        pendingCount = kept
    }

    private fun hasResult(timestampNs: Long): Boolean {
        for (i in 0 until resultCount) if (results[i] == timestampNs) return true
        return false
    }

    private fun outOfRange(value: Long?, range: LongRange?): Boolean {
        // Missing and non-positive values are counted elsewhere, not as out of range.
        if (value == null || value <= 0 || range == null) return false
        // Allow a factor of two around the advertised range.
        val tolerance = 2L
        // For example, an advertised 100..1000 accepts 50..2000; the lower bound uses integer
        // division.
        return value !in (range.first / tolerance)..(range.last * tolerance)
    }

    companion object {
        /** Capacity of the result timestamp ring. */
        private const val RESULT_RING = 512
        private const val PENDING_LIMIT = 64

        /** Minimum frames before any verdict. */
        const val MIN_FRAMES = 20

        private const val RESULT_DUE_NS = 1_000_000_000L // 1 s
        private const val CLOCK_TOLERANCE_NS = 5_000_000_000L // 5 s
    }
}
