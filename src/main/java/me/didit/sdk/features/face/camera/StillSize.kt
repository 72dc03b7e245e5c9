package me.didit.sdk.features.face.camera

import kotlin.math.abs
import me.didit.sdk.features.face.capture.jsRound

/**
 * JPEG still size selection.
 *
 * Pure functions (no Android types) so the geometry math, including the
 * JS-`Math.round`-style rounding, can be tested without a device.
 */
internal object StillSize {
    /**
     * Derives the capability bounds from the JPEG-producible sizes: each range
     * spans from the smallest to the largest size on that axis, with step 1.
     * Returns null when there are no JPEG sizes.
     */
    fun capabilities(jpegSizes: List<PixelSize>): PhotoCapabilities? {
        // An empty list has no bounds, and minOf and maxOf would throw on it.
        if (jpegSizes.isEmpty()) return null
        // Each axis is bounded on its own, so a width and height pair inside the ranges need not
        // be a real JPEG size; select maps the request back to one.
        val minWidth = jpegSizes.minOf { it.width }
        val maxWidth = jpegSizes.maxOf { it.width }
        val minHeight = jpegSizes.minOf { it.height }
        val maxHeight = jpegSizes.maxOf { it.height }
        return PhotoCapabilities(
            imageWidth = PhotoRange(minWidth, maxWidth, 1),
            imageHeight = PhotoRange(minHeight, maxHeight, 1),
        )
    }

    /**
     * Chooses the largest size compatible with the video aspect. Returns null
     * when there are no capabilities, a video dimension is zero, or a range has
     * a zero min or max; a zero `step` is treated as 1. Two candidates are
     * built: the max width with a fitted height, and the max height with a
     * fitted width. The one whose aspect is closer to the video's wins.
     */
    fun request(videoWidth: Int, videoHeight: Int, caps: PhotoCapabilities?): PixelSize? {
        if (caps == null) return null
        if (videoWidth == 0 || videoHeight == 0) return null
        val widthRange = caps.imageWidth
        val heightRange = caps.imageHeight
        // Zero bounds are rejected so the fitted values, clamped to at least min, are nonzero
        // divisors in the aspect errors below.
        if (widthRange.max == 0 || widthRange.min == 0) return null
        if (heightRange.max == 0 || heightRange.min == 0) return null
        val aspect = videoWidth.toDouble() / videoHeight
        // A zero step means 1.
        val widthStep = if (widthRange.step == 0) 1 else widthRange.step
        val heightStep = if (heightRange.step == 0) 1 else heightRange.step
        val bestWidth = widthRange.max.toDouble()
        val preferredHeight = bestWidth / aspect
        val bestHeight = heightRange.max.toDouble()
        val preferredWidth = bestHeight * aspect
        val fittedHeight = validDimension(preferredHeight, heightRange.min, heightRange.max, heightStep)
        val fittedWidth = validDimension(preferredWidth, widthRange.min, widthRange.max, widthStep)
        // Example: a 640x480 video (aspect 1.333) with widths 320..4000 and heights 240..3000
        // gives 4000x3000 from both candidates, each with zero error.
        val widthAspectError = abs(bestWidth / fittedHeight - aspect)
        val heightAspectError = abs(fittedWidth / bestHeight - aspect)
        // The comparison is strict, so on equal error the max-height candidate wins.
        return if (widthAspectError < heightAspectError) {
            PixelSize(bestWidth.toInt(), fittedHeight.toInt())
        } else {
            PixelSize(fittedWidth.toInt(), bestHeight.toInt())
        }
    }

    /**
     * Selects the supported JPEG size nearest to [request]. With no request
     * every size is equally near, so the first one is returned. Returns null
     * only when there are no JPEG sizes.
     */
    fun select(jpegSizes: List<PixelSize>, request: PixelSize?): PixelSize? {
        val width = request?.width ?: 0
        val height = request?.height ?: 0
        return jpegSizes.minByOrNull { l1(it, width, height) }
    }

    /**
     * Preference-ordered candidate list: the supported sizes by ascending
     * distance from [pick]. With no pick the supported sizes are returned
     * in their native order.
     */
    fun preferenceOrder(supported: List<PixelSize>, pick: PixelSize?): List<PixelSize> {
        if (pick == null) return supported
        // sortedBy is stable, so sizes at equal distance keep their supported order.
        return supported.sortedBy { l1(it, pick.width, pick.height) }
    }

    /** Snaps [value] to the step grid starting at [min] and clamps it to [min]..[max]. */
    private fun validDimension(value: Double, min: Int, max: Int, step: Int): Double {
        val base = min.toDouble()
        // Negative steps also fall back to 1 here.
        val increment = if (step > 0) step.toDouble() else 1.0
        // Example: value 1003, min 240 and step 10 give 76.3 intervals, rounded to 76, so 1000.
        val intervals = jsRound((value - base) / increment)
        val stepped = base + intervals * increment
        // Clamping comes after snapping, so an off-grid max can be returned as is.
        return kotlin.math.max(base, kotlin.math.min(max.toDouble(), stepped))
    }

    /** Summed per-axis distance: a zero request component contributes zero. */
    private fun l1(size: PixelSize, width: Int, height: Int): Int {
        val widthDistance = if (width > 0) abs(size.width - width) else 0
        val heightDistance = if (height > 0) abs(size.height - height) else 0
        return widthDistance + heightDistance
    }
}
