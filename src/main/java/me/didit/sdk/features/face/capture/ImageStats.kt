/*
 * Computes exposure and noise figures for a capture bitmap. measure shrinks the bitmap, copies its
 * central crop into an ARGB array and passes it to statistics. statistics builds a luma plane and
 * two colour-difference planes, uses a gradient map to choose flat samples, and takes the spread
 * of 3×3 residuals on those samples as the noise values. The exposure figures (mean, black level,
 * shadow and clipped shares) use every sample of the crop. Any temporary scaled bitmap is recycled
 * in the finally block, even when statistics throws.
 */
package me.didit.sdk.features.face.capture

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Brightness and noise statistics of a capture.
 *
 * [measure] downscales the image to at most [STATS_MAX_SIDE] on its long side and analyses
 * the central half of that canvas. It builds one luma plane and two chroma planes (red minus
 * green, blue minus green). Noise is measured on "flat" samples, i.e. those whose luma gradient
 * is at or below the [FLAT_FRACTION] percentile. All values are rounded with `jsRound` to 1, 2
 * or 3 decimals. The reported [width]/[height] are those of the original image.
 */
public data class ImageStats(
    val width: Int,
    val height: Int,
    val lumaMean: Double,
    val blackLevel: Double,
    val shadowsPct: Double,
    val clippedPct: Double,
    val flatNoise: Double,
    val chromaNoise: Double,
) {
    /**
     * linkedMapOf keeps insertion order, so the keys always come out in constructor order.
     */
    public fun toWire(): Map<String, Any?> = linkedMapOf(
        "width" to width,
        "height" to height,
        "lumaMean" to lumaMean,
        "blackLevel" to blackLevel,
        "shadowsPct" to shadowsPct,
        "clippedPct" to clippedPct,
        "flatNoise" to flatNoise,
        "chromaNoise" to chromaNoise,
    )

    public companion object {
        private const val STATS_MAX_SIDE = 640.0
        private const val MIN_SIDE = 8.0
        private const val FLAT_FRACTION = 0.40
        // The black level is the sorted luma value at index floor(n × 0.01). For 10,000 samples
        // that is index 100.
        private const val BLACK_FRACTION = 0.01
        // Shadows are strictly below this value, while clipping counts values at or above
        // CLIPPED_LUMA.
        private const val SHADOW_LUMA = 40f
        private const val CLIPPED_LUMA = 250f

        public fun measure(upright: Bitmap): ImageStats {
            // The factor is capped at 1, so images are never enlarged to reach the cap. A
            // 1920×1080 image gives factor 1/3 and a 640×360 canvas.
            val factor = minOf(
                1.0,
                STATS_MAX_SIDE / maxOf(upright.width, upright.height).toDouble(),
            )
            // The MIN_SIDE floor keeps the crop at least 4×4, so the interior loops still visit
            // samples. It can scale a tiny image up, for example from 5 to 8 pixels wide.
            val cw = maxOf(MIN_SIDE, (upright.width * factor).jsRound()).toInt()
            val ch = maxOf(MIN_SIDE, (upright.height * factor).jsRound()).toInt()
            val downsampled = if (cw != upright.width || ch != upright.height) {
                BitmapCaptureCodec.scale(upright, cw, ch)
            } else {
                upright
            }
            try {
                // The crop is the central half of the canvas. For 640×360 it is a 320×180 region
                // starting at (160, 90).
                val half = (cw / 2) to (ch / 2)
                val pixels = IntArray(half.first * half.second)
                // The stride equals the crop width, so the rows pack contiguously into pixels.
                downsampled.getPixels(
                    pixels,
                    0,
                    half.first,
                    cw / 4,
                    ch / 4,
                    half.first,
                    half.second,
                )
                // statistics reports the crop size, so copy swaps in the original bitmap's
                // dimensions.
                return statistics(pixels, half.first, half.second)
                    .copy(width = upright.width, height = upright.height)
            } finally {
                if (downsampled !== upright) downsampled.recycle()
            }
        }

        // Requires argb.size ≥ width × height. With n = 0, lumaMean, the percentages and
        // blackLevel come out NaN, and both noise values are 0.
        public fun statistics(argb: IntArray, width: Int, height: Int): ImageStats {
            val n = width * height
            val luma = FloatArray(n)
            val chromaRp = FloatArray(n)
            val chromaBp = FloatArray(n)
            for (p in 0 until n) {
                val pixel = argb[p]
                val r = (pixel shr 16) and 0xFF
                val g = (pixel shr 8) and 0xFF
                val b = pixel and 0xFF
                // Chroma uses raw channel differences, so each value lies in −255..255.
                luma[p] = StillLuma.luma(argb[p]).toFloat()
                chromaRp[p] = (r - g).toFloat()
                chromaBp[p] = (b - g).toFloat()
            }
            val gradient = gradientMagnitude(luma, width, height)
            // Border samples keep gradient 0 and are still ranked, so they pull this boundary
            // down.
            val boundary = percentile(gradient, FLAT_FRACTION)

            val mLuma = boxResidual(luma, width, height)
            val mRp = boxResidual(chromaRp, width, height)
            val mBp = boxResidual(chromaBp, width, height)

            var meanSum = 0.0
            var flatCount = 0
            var noiseSq = 0.0
            var chromaSq = 0.0
            for (y in 1 until height - 1) {
                for (x in 1 until width - 1) {
                    val idx = y * width + x
                    // A sample whose gradient ties the boundary still counts as flat.
                    if (gradient[idx] > boundary) continue
                    flatCount += 1
                    meanSum += mLuma[idx]
                    noiseSq += square(mLuma[idx].toDouble())
                    chromaSq += square(mRp[idx].toDouble()) + square(mBp[idx].toDouble())
                }
            }

            val flatNoiseRaw: Double
            val chromaNoiseRaw: Double
            if (flatCount != 0) {
                val m = meanSum / flatCount
                // The variance is E[x²] − mean², clamped at 0 so rounding cannot produce a
                // negative value under sqrt. Chroma noise is a plain RMS with no mean removed.
                val variance = maxOf(0.0, noiseSq / flatCount - square(m))
                flatNoiseRaw = sqrt(variance)
                chromaNoiseRaw = sqrt(chromaSq / flatCount)
            } else {
                flatNoiseRaw = 0.0
                chromaNoiseRaw = 0.0
            }

            var lumaSum = 0.0
            var shadows = 0
            var clipped = 0
            // The exposure figures cover all n samples, including the border that the noise loop
            // skips.
            for (p in 0 until n) {
                lumaSum += luma[p]
                if (luma[p] < SHADOW_LUMA) shadows += 1
                if (luma[p] >= CLIPPED_LUMA) clipped += 1
            }

            return ImageStats(
                width = width,
                height = height,
                lumaMean = (lumaSum / n).jsRound(1),
                blackLevel = percentile(luma, BLACK_FRACTION).jsRound(1),
                shadowsPct = (shadows / n.toDouble() * 100.0).jsRound(2),
                clippedPct = (clipped / n.toDouble() * 100.0).jsRound(2),
                flatNoise = flatNoiseRaw.jsRound(3),
                chromaNoise = chromaNoiseRaw.jsRound(3),
            )
        }

        /**
         * Difference between each interior sample and the mean of its 3×3 neighbourhood;
         * border samples stay 0.
         */
        private fun boxResidual(values: FloatArray, w: Int, h: Int): FloatArray {
            // Example: a centre of 10 surrounded by eight 1s gives a sum of 18, a mean of 2 and a
            // residual of 8.
            val out = FloatArray(values.size)
            for (y in 1 until h - 1) {
                for (x in 1 until w - 1) {
                    val idx = y * w + x
                    val i0 = idx - w
                    val i1 = idx
                    val i2 = idx + w
                    val sum = values[i0 - 1].toDouble() + values[i0] + values[i0 + 1] +
                        values[i1 - 1] + values[i1] + values[i1 + 1] +
                        values[i2 - 1] + values[i2] + values[i2 + 1]
                    out[idx] = (values[idx] - sum / 9).toFloat()
                }
            }
            return out
        }

        private fun gradientMagnitude(values: FloatArray, w: Int, h: Int): FloatArray {
            val out = FloatArray(values.size)
            for (y in 1 until h - 1) {
                for (x in 1 until w - 1) {
                    val idx = y * w + x
                    // Central differences (right − left, below − above) are combined as an L1
                    // magnitude rather than a Euclidean one.
                    val gx = values[idx + 1].toDouble() - values[idx - 1]
                    val gy = values[idx + w].toDouble() - values[idx - w]
                    out[idx] = (abs(gx) + abs(gy)).toFloat()
                }
            }
            return out
        }

        private fun percentile(values: FloatArray, fraction: Double): Double {
            // For 100 values and fraction 0.40, the result is index 40 of a sorted copy. The copy
            // leaves the input unsorted, so luma can be reused afterwards. Empty input gives NaN.
            val rank = floor(values.size * fraction).toInt()
            if (rank >= values.size) return Double.NaN
            val sorted = values.copyOf()
            sorted.sort()
            return sorted[rank].toDouble()
        }

        private fun square(v: Double): Double = v * v
    }
}
