/*
 * Checks CameraFrameConsistency, which pairs camera results with delivered frames by timestamp and
 * returns false when they agree, true when they disagree and null when it cannot judge. The run
 * helper feeds one result and then one frame per index, 33 ms apart by default, with exposure and
 * ISO inside their ranges. Counters report how many results lacked metadata or fell out of range.
 */
package me.didit.sdk.core.integrity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CameraFrameConsistencyTest {
    private val ms = 1_000_000L

    /**
     * Exposure 10,000 ns and ISO 100 lie inside 100..1,000,000 and 50..3200, so each result
     * carries usable metadata.
     */
    private fun run(frames: Int, resultFor: (Int) -> Long?, frameStamp: (Int) -> Long = { it * 33 * ms }) =
        CameraFrameConsistency(exposureRangeNs = 100L..1_000_000L, isoRange = 50L..3200L, realtimeTimestamps = false).apply {
            for (i in 0 until frames) {
                onResult(resultFor(i), 10_000L, 100)
                onFrame(frameStamp(i), 0L)
            }
        }

    @Test
    fun framesThatMatchTheirResultsAgree() {
        assertEquals(false, run(30, { it * 33 * ms }).verdict())
    }

    @Test
    fun framesWithoutResultsOrOutOfOrderDisagree() {
        // results a whole second ahead of every frame: frames fall due unmatched
        assertEquals(true, run(40, { 2_000 * ms + it * 33 * ms }).verdict())
        // The frames run backwards, from 990 ms down to 33 ms, against ascending results.
        assertEquals(true, run(30, { it * 33 * ms }, frameStamp = { (30 - it) * 33 * ms }).verdict())
    }

    @Test
    fun shortCapturesAndUnusableMetadataGiveNoVerdict() {
        // 19 matched frames are too few for a verdict, while 30 in the first test are enough.
        assertNull(run(19, { it * 33 * ms }).verdict())
        val check = CameraFrameConsistency(null, null, realtimeTimestamps = false)
        for (i in 0 until 30) {
            check.onResult(i * 33 * ms, null, null)
            check.onFrame(i * 33 * ms, 0L)
        }
        assertNull(check.verdict())
        assertEquals(30, check.counters()["results_metadata_missing"])
        // An exposure of 2001 exceeds 1000, so the result is counted out of range even with no ISO
        // range given.
        val ranged = CameraFrameConsistency(100L..1000L, null, false).apply { onResult(1L, 2001L, 100) }
        assertEquals(1, ranged.counters()["results_out_of_range"])
    }
}
