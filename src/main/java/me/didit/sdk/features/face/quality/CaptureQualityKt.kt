/*
 * Scores one captured frame for logging. captureQuality builds the image and the net list only
 * when it is called, preprocesses the image through windowPlanes, and averages the nets' scores.
 * It flags the frame when that unrounded average falls below the line, which defaults to -1.1, and
 * returns null on any failure.
 */
@file:JvmName("CaptureQualityKt")

package me.didit.sdk.features.face.quality

import me.didit.sdk.features.face.capture.jsElapsedMs
import me.didit.sdk.features.face.capture.jsRound

const val E3_LINE = -1.1

fun isBadQuality(score: Double, line: Double = E3_LINE): Boolean {
    return score < line
}

internal fun ensembleScore(nets: List<E3Scorer>, planes: E3Planes): Double {
    var total = 0.0
    for (net in nets) total += net.score(planes)
    return total / nets.size
}

/**
 * Scores one captured frame. Quality logging is strictly best-effort: score failures return null.
 */
internal fun captureQuality(
    pixels: () -> E3Image,
    nets: () -> List<E3Scorer>,
    line: Double = E3_LINE,
    startedNanos: Long = System.nanoTime(),
): CaptureQuality? {
    try {
        val image = pixels()
        val score = ensembleScore(nets(), windowPlanes(image))
        return CaptureQuality(
            score = score.jsRound(3),
            line = line,
            flagged = isBadQuality(score, line),
            ms = jsElapsedMs(startedNanos, System.nanoTime()),
        )
    } catch (_: Exception) {
        // Quality is best-effort.
        return null
    } catch (_: OutOfMemoryError) {
        // OutOfMemoryError is an Error rather than an Exception, so it needs its own catch.
        return null
    }
}
