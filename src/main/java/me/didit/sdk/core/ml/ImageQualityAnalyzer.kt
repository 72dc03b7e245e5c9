package me.didit.sdk.core.ml

import android.graphics.Bitmap
import android.graphics.Rect
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Judges whether a region of a frame is good enough to capture: exposure, glare and sharpness,
 * measured on the luma of a grid sampled at most [MAX_SIDE] points along the longer side.
 */
object ImageQualityAnalyzer {
    private const val MAX_SIDE = 256
    private const val MIN_BRIGHTNESS = 50f
    private const val MAX_BRIGHTNESS = 215f
    private const val OVEREXPOSED_LUMA = 235
    private const val GLARE_LUMA = 250
    private const val MAX_OVEREXPOSED_RATIO = 0.25f
    private const val MAX_GLARE_RATIO = 0.03f

    // Variance of the Laplacian below which the region counts as blurry.
    private const val MIN_BLUR_SCORE = 60f

    /**
     * Analyses [rect] of [bitmap]. The first failing check, in the order dark, bright, glare,
     * blur, becomes the issue; a result without an issue is good.
     */
    fun analyze(bitmap: Bitmap, rect: Rect): QualityResult {
        val area = Rect(rect)
        if (!area.intersect(0, 0, bitmap.width, bitmap.height)) {
            return QualityResult(false, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        }
        val step = max(1, ceil(max(area.width(), area.height()) / MAX_SIDE.toDouble()).toInt())
        val gridWidth = (area.width() + step - 1) / step
        val gridHeight = (area.height() + step - 1) / step
        val luma = IntArray(gridWidth * gridHeight)
        val row = IntArray(area.width())
        for (gy in 0 until gridHeight) {
            bitmap.getPixels(row, 0, area.width(), area.left, area.top + gy * step, area.width(), 1)
            for (gx in 0 until gridWidth) {
                val pixel = row[gx * step]
                luma[gy * gridWidth + gx] =
                    (77 * (pixel shr 16 and 0xff) + 150 * (pixel shr 8 and 0xff) + 29 * (pixel and 0xff)) shr 8
            }
        }

        var sum = 0.0
        var sumSquares = 0.0
        var overexposed = 0
        var glare = 0
        for (value in luma) {
            sum += value
            sumSquares += value.toDouble() * value
            if (value >= OVEREXPOSED_LUMA) overexposed++
            if (value >= GLARE_LUMA) glare++
        }
        val count = luma.size
        val mean = sum / count
        val brightness = mean.toFloat()
        val contrast = sqrt(max(0.0, sumSquares / count - mean * mean)).toFloat()
        val overexposedRatio = overexposed.toFloat() / count
        val glareRatio = glare.toFloat() / count

        // Laplacian variance (sharpness) and mean gradient (edge strength) over the inner points.
        var lapSum = 0.0
        var lapSquares = 0.0
        var gradient = 0.0
        var inner = 0
        for (y in 1 until gridHeight - 1) {
            for (x in 1 until gridWidth - 1) {
                val at = y * gridWidth + x
                val laplacian = 4 * luma[at] - luma[at - 1] - luma[at + 1] - luma[at - gridWidth] - luma[at + gridWidth]
                lapSum += laplacian
                lapSquares += laplacian.toDouble() * laplacian
                gradient += abs(luma[at + 1] - luma[at - 1]) + abs(luma[at + gridWidth] - luma[at - gridWidth])
                inner++
            }
        }
        val blurScore = if (inner == 0) 0f else (lapSquares / inner - (lapSum / inner).let { it * it }).toFloat()
        val edgeStrength = if (inner == 0) 0f else (gradient / (2 * inner)).toFloat()

        val issue = when {
            brightness < MIN_BRIGHTNESS -> InstructionMessage.TOO_DARK
            brightness > MAX_BRIGHTNESS || overexposedRatio > MAX_OVEREXPOSED_RATIO -> InstructionMessage.TOO_BRIGHT
            glareRatio > MAX_GLARE_RATIO -> InstructionMessage.GLARE
            blurScore < MIN_BLUR_SCORE -> InstructionMessage.BLURRY
            else -> null
        }
        // Each check scores its margin from 0 (at or past the limit) to 1; confidence is their mean.
        val exposureMargin = minOf(brightness - MIN_BRIGHTNESS, MAX_BRIGHTNESS - brightness) / MIN_BRIGHTNESS
        val confidence = (exposureMargin.coerceIn(0f, 1f) +
            (1f - glareRatio / MAX_GLARE_RATIO).coerceIn(0f, 1f) +
            (blurScore / (2 * MIN_BLUR_SCORE)).coerceIn(0f, 1f)) / 3f
        return QualityResult(
            isGood = issue == null,
            confidence = confidence,
            avgBrightness = brightness,
            blurScore = blurScore,
            glareRatio = glareRatio,
            overexposedRatio = overexposedRatio,
            contrastScore = contrast,
            edgeStrength = edgeStrength,
            issue = issue,
        )
    }
}
