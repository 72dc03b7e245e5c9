package me.didit.sdk.features.face.capture

import java.util.ArrayList
import kotlin.math.max
import kotlin.math.min

/**
 * Geometry cap shared by resolutionFirstV2 and compressImage. An image larger than this on either
 * side is scaled down before encoding.
 */
private const val CAP_WIDTH = 2500
private const val CAP_HEIGHT = 3000
private const val FALLBACK_FLOOR = 0.10
private const val BISECT_STOP = 0.03
private const val CHROME_DEFAULT_JPEG_QUALITY = 92

/**
 * `FaceCaptureCompressor` produces a JPEG within
 * [UPLOAD_MAX_BYTES] whilst preserving facial-region detail.
 *
 * The fallback algorithm is **resolution-first** (descending from the source):
 * 1. Cap geometry to 2500×3000.
 * 2. Encode at q0.85.
 * 3. Iteratively scale by 0.85 until ≤ 307200 bytes or the max dimension
 *    reaches the 640 guard.
 * 4. Fine-tune quality at current dimension (0.85→0.97 bisect).
 * 5. Final fallback compressImage (scale + full bisect).
 *
 * @property codec image operations (measure, scale, encode, release) for [I].
 * @property nanoTime monotonic clock used for the reported duration.
 */
internal class FaceCaptureCompressor<I>(
    private val codec: CaptureCodec<I>,
    private val nanoTime: () -> Long = System::nanoTime,
) {

    companion object {
        const val UPLOAD_MAX_BYTES: Int = 307_200

        private const val TOP_QUALITY_MAX_PIXELS: Double = 1_500_000.0
        private const val TOP_QUALITY: Double = 0.955

        private const val FULL_QUALITY_MAX_PIXELS: Double = 800_000.0

        private const val V2_QUALITY: Double = 0.85
        private const val V2_MAX_QUALITY: Double = 0.97
        private const val V2_MIN_DIMENSION = 640

        private const val SHRINK_FACTOR: Double = 0.85
        private const val FALLBACK_MIN_LOW: Double = 0.5
        private const val CLIMB_STOP: Double = 0.015

        private fun withinBudget(jpeg: ByteArray): Boolean =
            jpeg.size <= UPLOAD_MAX_BYTES

        private fun pixelsOf(width: Int, height: Int): Double =
            width.toDouble() * height.toDouble()
    }

    // ────────────────────────────────────────────────────────────
    // Public API
    // ────────────────────────────────────────────────────────────

    /**
     * Compressor ladder over an in-memory crop.
     *
     * Selection order:
     * 1. Full-quality (q1.0) encode when the crop may fit: for CANVAS stills
     *    with known dimensions, the still's byte size scaled by the pixel
     *    ratio is within budget; otherwise the area is ≤ 0.8 MP.
     * 2. That encode is returned if it is within budget.
     * 3. Otherwise fall through to [compressCanvas].
     */
    fun compressCrop(crop: I, still: CaptureStill): CompressedCapture {
        val started = nanoTime()

        // full-quality shortcut.
        val full = if (fullQualityMayFit(crop, still)) {
            encodeAt(crop, 1.0)
        } else {
            null
        }
        if (full != null && withinBudget(full.jpeg)) {
            return finished(full, started)
        }

        // The failed q1.0 step stays at the head of the trace, so iterations counts it.
        val encoded = compressCanvas(crop, full?.trace ?: emptyList())
        return finished(encoded, started)
    }

    /**
     * Photo pipeline: a full-size picture. If it is already a JPEG inside the
     * budget it is returned as is (byte-exact, no re-encode). Otherwise the
     * upright image is fed to the shared ladder.
     */
    fun compressStill(jpeg: ByteArray, mimeType: String, upright: () -> I): CompressedCapture {
        // A JPEG already within budget comes back byte-for-byte with a null outcome and no timing.
        // Any other type or size is re-encoded from the upright image.
        if (mimeType == "image/jpeg" && withinBudget(jpeg)) return CompressedCapture(jpeg, null)

        val started = nanoTime()
        return compressWhole(upright(), started)
    }

    /// Compresses an already upright frame through the shared ladder.
    fun compressFrame(upright: I): CompressedCapture = compressWhole(upright, nanoTime())

    // ────────────────────────────────────────────────────────────
    // Internals — compression ladder
    // ────────────────────────────────────────────────────────────

    private fun compressWhole(upright: I, started: Long): CompressedCapture =
        finished(compressCanvas(upright, emptyList()), started)

    // Decides whether a quality-1.0 encode of the crop is worth trying.
    private fun fullQualityMayFit(crop: I, still: CaptureStill): Boolean {
        val pixels = pixelsOf(codec.width(crop), codec.height(crop))
        return if (still.method == CaptureMethod.CANVAS && still.width != null && still.height != null) {
            // Estimates the crop's size at full quality from the still's size, in proportion to
            // pixel count. For example, a 600,000-byte 2000×1500 still and a 1000×1000 crop give
            // 200,000, so the q1.0 encode is tried.
            still.bytes * pixels / pixelsOf(still.width, still.height) <= UPLOAD_MAX_BYTES
        } else {
            pixels <= FULL_QUALITY_MAX_PIXELS
        }
    }

    private fun compressCanvas(
        canvas: I,
        before: List<CompressionStep>,
    ): CompressionResult = climbOrShrink(canvas, before, ceiling = 1.0)

    // Inputs of at most 1.5 MP try q0.955 first and climb toward [ceiling]
    // when that fits; larger inputs, or a miss, go through resolution-first v2.
    private fun climbOrShrink(
        canvas: I,
        before: List<CompressionStep>,
        ceiling: Double,
    ): CompressionResult {
        val tryQuick = pixelsOf(codec.width(canvas), codec.height(canvas)) <= TOP_QUALITY_MAX_PIXELS
        val tryTop = if (tryQuick) encodeAt(canvas, TOP_QUALITY) else null
        return if (tryTop != null && withinBudget(tryTop.jpeg)) {
            // Climbs from 0.955 toward 1.0. With CLIMB_STOP 0.015 the gap goes 0.045, 0.0225,
            // 0.01125, so at most two more encodes.
            withTrace(climb(canvas, tryTop, TOP_QUALITY, ceiling, tryTop.trace), before)
        } else {
            // A q0.955 encode that missed is kept ahead of the v2 steps in the trace.
            withTrace(
                resolutionFirstV2(canvas),
                if (tryTop != null) before + tryTop.trace else before,
            )
        }
    }

    // Upward bisection from a within-budget incumbent: bisects JPEG quality
    // over [low, high] until |high − low| ≤ CLIMB_STOP, keeping the best
    // encode that still fits.
    private fun climb(
        canvas: I,
        bestStart: CompressionResult,
        lowStart: Double,
        highStart: Double,
        traceStart: List<CompressionStep>,
    ): CompressionResult {
        var low = lowStart
        var high = highStart
        var trace = traceStart
        var best = bestStart
        while (high - low > CLIMB_STOP) {
            val mid = (low + high) / 2
            val probe = encodeAt(canvas, mid, CompressionStage.TOPUP)
            trace = trace + probe.trace
            if (withinBudget(probe.jpeg)) {
                low = mid
                best = probe
            } else {
                high = mid
            }
        }
        // capped is always false here, because encodeAt never scales.
        return CompressionResult(best.jpeg, best.capped, trace)
    }

    private fun encodeAt(
        canvas: I,
        quality: Double,
        stage: CompressionStage = CompressionStage.INITIAL,
    ): CompressionResult {
        val bytes = codec.encodeJpeg(canvas, quality)
        return CompressionResult(
            jpeg = bytes,
            capped = false,
            trace = listOf(
                CompressionStep(
                    stage = stage,
                    width = codec.width(canvas),
                    height = codec.height(canvas),
                    quality = quality,
                    bytes = bytes.size,
                ),
            ),
        )
    }

    private fun withTrace(encoded: CompressionResult, before: List<CompressionStep>): CompressionResult =
        CompressionResult(encoded.jpeg, encoded.capped, before + encoded.trace)

    // resolution-first v2 (bounds-guarded): scale until
    // the JPEG fits, quality fine-tune last. Seed is q0.85 (not 0.955). max-dim
    // floor + zero-scale guard bound every scaled dim to ≥ 1 px.
    internal fun resolutionFirstV2(canvas: I): CompressionResult {
        val trace = ArrayList<CompressionStep>()
        val width = codec.width(canvas)
        val height = codec.height(canvas)

        val resized = width > CAP_WIDTH || height > CAP_HEIGHT
        var working = canvas

        if (resized) {
            // Keeps the aspect ratio. For example, 4000×3000 gives min(0.625, 1.0) and becomes
            // 2500×1875.
            val scale = min(
                CAP_WIDTH.toDouble() / width,
                CAP_HEIGHT.toDouble() / height,
            )
            working = codec.scale(
                canvas,
                (width * scale).jsRound().toInt(),
                (height * scale).jsRound().toInt(),
            )
        }

        var enc = tracedEncode(codec, working, V2_QUALITY, CompressionStage.INITIAL, trace)
        // Each pass scales both sides by 0.85, so 2500×1875 becomes 2125×1594. It stops once the
        // JPEG fits or the longer side is at most 640. The max(1, …) guard keeps each side at 1 px
        // or more.
        while (enc.size > UPLOAD_MAX_BYTES &&
            max(codec.width(working), codec.height(working)) > V2_MIN_DIMENSION
        ) {
            val next = codec.scale(
                working,
                max(1, (codec.width(working) * SHRINK_FACTOR).jsRound().toInt()),
                max(1, (codec.height(working) * SHRINK_FACTOR).jsRound().toInt()),
            )
            // release the previous intermediate unless it is the
            // original input (which the caller owns).
            releaseIntermediate(working, canvas, next)
            working = next
            enc = tracedEncode(codec, working, V2_QUALITY, CompressionStage.SHRINK, trace)
        }

        // Reached only when even the 640-guarded size is over budget. The quality bisect then
        // starts from minLow 0.5.
        val bytes = if (enc.size > UPLOAD_MAX_BYTES) {
            // fallback: geometry cap + full quality bisect.
            compressImage(codec, working, UPLOAD_MAX_BYTES, FALLBACK_MIN_LOW, trace)
        } else {
            // enc at 0.85 already fits, so it is the fallback. Probes above 0.85 replace it only
            // when they fit.
            bisectQuality(
                codec,
                working,
                lowExclusive = V2_QUALITY,
                highInclusive = V2_MAX_QUALITY,
                best = enc,
                maxBytes = UPLOAD_MAX_BYTES,
                stage = CompressionStage.TOPUP,
                trace = trace,
            )
        }
        // working is released unless it is still the caller's canvas.
        releaseIntermediate(working, canvas, null)
        return CompressionResult(
            jpeg = bytes,
            capped = resized,
            trace = trace,
        )
    }

    /**
     * release an intermediate image iff it is neither the
     * original input ([input]) nor the image that replaces it ([next]).
     *
     * `next` is optional; pass `null` once the pipeline has finished with
     * the intermediate.
     */
    private fun releaseIntermediate(image: I, input: I, next: I?) {
        // Compares by reference, so an equal but distinct image is still released.
        if (image === input) return
        if (image === next) return
        codec.release(image)
    }

    private fun finished(
        encoded: CompressionResult,
        started: Long,
    ): CompressedCapture {
        // Width and height come from the last traced encode. They are null only when the trace is
        // empty.
        val last = encoded.trace.lastOrNull()
        val outcome = CompressorOutcome(
            outputWidth = last?.width,
            outputHeight = last?.height,
            outputBytes = encoded.jpeg.size,
            capped = encoded.capped,
            shrinkSteps = encoded.trace.count { it.stage == CompressionStage.SHRINK },
            fallback = encoded.trace.any { it.stage == CompressionStage.FALLBACK },
            encodes = encoded.trace.size,
            trace = encoded.trace,
            ms = jsElapsedMs(started, nanoTime()),
        )
        return CompressedCapture(encoded.jpeg, outcome)
    }
}

/**
 * compressImage - fallback that caps the geometry to integer dimensions
 * (≤ 2500 × 3000), tries q1.0, then [minLow], and bisects quality over
 * `[0.1, minLow]` or `[minLow, 1.0]` depending on whether [minLow] fits.
 * Steps are appended to [trace] as [CompressionStage.FALLBACK]; images it
 * scaled itself are released.
 */
internal fun <I> compressImage(
    codec: CaptureCodec<I>,
    canvas: I,
    maxBytes: Int,
    minLow: Double,
    trace: MutableList<CompressionStep>? = null,
): ByteArray {
    var image = canvas
    // Width and height are capped one after the other, and toInt truncates. For example, 3000×4000
    // becomes 2500×3333, then 2250×3000.
    if (codec.width(image) > CAP_WIDTH) {
        image = codec.scale(
            image,
            CAP_WIDTH,
            (CAP_WIDTH * (codec.height(image).toDouble() / codec.width(image))).toInt(),
        )
    }
    if (codec.height(image) > CAP_HEIGHT) {
        val next = codec.scale(
            image,
            (CAP_HEIGHT * (codec.width(image).toDouble() / codec.height(image))).toInt(),
            CAP_HEIGHT,
        )
        // The width-capped intermediate is freed once the height cap replaces it. The caller's
        // canvas is never freed.
        if (image !== canvas) codec.release(image)
        image = next
    }

    try {
        val atFull = tracedEncode(codec, image, 1.0, CompressionStage.FALLBACK, trace)
        // A q1.0 encode that fits ends the search at once.
        if (atFull.size <= maxBytes) return atFull
        val atLow = tracedEncode(codec, image, minLow, CompressionStage.FALLBACK, trace)
        // If minLow misses, the bisect runs over [0.1, minLow] with atLow as best. When no probe
        // fits, the over-budget atLow bytes are the result.
        return if (atLow.size > maxBytes) {
            bisectQuality(codec, image, FALLBACK_FLOOR, minLow, atLow, maxBytes, CompressionStage.FALLBACK, trace)
        } else {
            bisectQuality(codec, image, minLow, 1.0, atLow, maxBytes, CompressionStage.FALLBACK, trace)
        }
    } finally {
        // Release the (possibly resized) image even on exception, never the
        // caller's own canvas.
        if (image !== canvas) codec.release(image)
    }
}

/**
 * Bisects quality over `(low, high]` until the gap is ≤ [BISECT_STOP],
 * keeping the last encode within [maxBytes] (or [best] if none fits).
 */
private fun <I> bisectQuality(
    codec: CaptureCodec<I>,
    canvas: I,
    lowExclusive: Double,
    highInclusive: Double,
    best: ByteArray,
    maxBytes: Int,
    stage: CompressionStage,
    trace: MutableList<CompressionStep>?,
): ByteArray {
    var low = lowExclusive
    var high = highInclusive
    var result = best
    // low itself is never re-encoded, because best is the caller's encode at that quality. Each
    // probe that fits moves low up and becomes the result.
    while ((high - low) > BISECT_STOP) {
        val mid = (low + high) / 2
        val encoded = tracedEncode(codec, canvas, mid, stage, trace)
        if (encoded.size <= maxBytes) {
            low = mid
            result = encoded
        } else {
            high = mid
        }
    }
    return result
}

/** JPEG-encode [canvas] at [quality] and (iff [trace] is non-null)
 *  append one [CompressionStep], then return the bytes. The traced
 *  quality is rounded to 3dp. */
private fun <I> tracedEncode(
    codec: CaptureCodec<I>,
    canvas: I,
    quality: Double,
    stage: CompressionStage,
    trace: MutableList<CompressionStep>?,
): ByteArray {
    val bytes = codec.encodeJpeg(canvas, quality)
    trace?.add(
        CompressionStep(
            stage = stage,
            width = codec.width(canvas),
            height = codec.height(canvas),
            quality = quality.jsRound(3),
            bytes = bytes.size,
        ),
    )
    return bytes
}

/** Maps a 0..1 quality to a 0..100 JPEG quality, rounding half up; any
 *  out-of-range/non-finite quality maps to the Chrome default
 *  [CHROME_DEFAULT_JPEG_QUALITY]. */
fun chromeJpegQuality(quality: Double): Int =
    if (quality.isFinite() && quality in 0.0..1.0) (quality * 100 + 0.5).toInt() else CHROME_DEFAULT_JPEG_QUALITY
