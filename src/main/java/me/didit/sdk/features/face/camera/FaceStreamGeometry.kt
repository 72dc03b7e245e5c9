package me.didit.sdk.features.face.camera

import kotlin.math.abs
import kotlin.math.roundToInt

internal object FaceStreamGeometry {
    private const val ASPECT_RATIO = 16.0 / 9.0

    /** Maximum width of the adapted stream. */
    const val TARGET_WIDTH = 960

    /** Maximum height of the adapted stream. */
    const val TARGET_HEIGHT = 540

    /** Target frame rate in fps. */
    const val FRAME_RATE = 20

    /**
     * Sorts closest to 16:9 first, then sizes covering 960x540. Covering sizes run smallest first
     * and the others largest first, so 1280x720 comes before 1920x1080, and both before 640x360.
     */
    fun preferredStreamSizes(sizes: List<PixelSize>): List<PixelSize> = sizes.sortedWith(
        compareBy<PixelSize>({ aspectDistance(it) }, { if (it.covers()) 0 else 1 })
            .thenComparator { left, right ->
                val leftPixels = left.width.toLong() * left.height
                val rightPixels = right.width.toLong() * right.height
                if (left.covers()) leftPixels.compareTo(rightPixels) else rightPixels.compareTo(leftPixels)
            },
    )

    /**
     * Caps the native size to [TARGET_WIDTH] x [TARGET_HEIGHT] and returns the
     * letterbox rect of the capped size within the native frame, with the capped size.
     */
    fun adapt(native: PixelSize): Pair<PixelRect, PixelSize> {
        // Each dimension is capped on its own, so 1280x960 becomes 960x540 and gets the letterbox
        // 1280x720 at y=120.
        val outputSize = PixelSize(
            width = minOf(native.width, TARGET_WIDTH),
            height = minOf(native.height, TARGET_HEIGHT),
        )
        return letterboxRect(native, outputSize) to outputSize
    }

    fun letterboxRect(bounds: PixelSize, content: PixelSize): PixelRect {
        val region = letterboxRegion(bounds, content)
        // Clearing bit 0 rounds the origin down to even.
        val x = region.x and 1.inv()
        val y = region.y and 1.inv()
        val right = x + region.width < bounds.width
        val bottom = y + region.height < bounds.height
        // Align to even coordinates and sizes, rounding up only where the rect stays inside the bounds.
        return PixelRect(
            x,
            y,
            region.width + (if (right) 1 else 0) and 1.inv(),
            region.height + (if (bottom) 1 else 0) and 1.inv(),
        )
    }

    private fun letterboxRegion(bounds: PixelSize, content: PixelSize): PixelRect {
        // A zero or negative content size gives an empty rect at the origin.
        if (content.width <= 0 || content.height <= 0) return PixelRect(0, 0, 0, 0)

        // Compares aspects by cross-multiplying in Long, avoiding floating point and Int overflow.
        val compareRight = content.width.toLong() * bounds.height
        val compareLeft = content.height.toLong() * bounds.width
        val fitted = if (compareLeft < compareRight) {
            PixelSize(
                width = bounds.width,
                height = roundedDivision(compareLeft, content.width),
            )
        } else {
            PixelSize(
                width = roundedDivision(compareRight, content.height),
                height = bounds.height,
            )
        }
        val constrainedWidth = minOf(bounds.width, fitted.width)
        val constrainedHeight = minOf(bounds.height, fitted.height)
        return PixelRect(
            x = (bounds.width - constrainedWidth) / 2,
            y = (bounds.height - constrainedHeight) / 2,
            width = constrainedWidth,
            height = constrainedHeight,
        )
    }

    /**
     * Rounds half up for non-negative inputs.
     */
    private fun roundedDivision(numerator: Long, denominator: Int): Int =
        ((numerator + denominator / 2) / denominator).toInt()

    /**
     * Source rectangle of an `object-fit: cover` mapping of the video onto the
     * view, centered on both axes. A zero view dimension falls back to the
     * video's; returns null when the video has no size.
     */
    fun canvasCrop(videoWidth: Int, videoHeight: Int, viewWidth: Int, viewHeight: Int): CanvasCrop? {
        // Null when the video has no size, which also avoids dividing by zero.
        if (videoWidth == 0 || videoHeight == 0) return null
        val vw = if (viewWidth == 0) videoWidth.toDouble() else viewWidth.toDouble()
        val vh = if (viewHeight == 0) videoHeight.toDouble() else viewHeight.toDouble()
        val viewAspect = vw / vh
        val videoAspect = videoWidth.toDouble() / videoHeight.toDouble()
        val sx: Double
        val sy: Double
        val sWidth: Double
        val sHeight: Double
        // Video 1280x720 on a 1000x1000 view gives sHeight 720, sWidth 720, sx 280 and a 720x720
        // canvas.
        if (videoAspect > viewAspect) {
            // COVER scales on the height; the width overflow is cut symmetrically.
            sHeight = videoHeight.toDouble()
            sWidth = sHeight * viewAspect
            sx = (videoWidth - sWidth) / 2
            sy = 0.0
        } else {
            // COVER scales on the width; the height overflow is cut symmetrically.
            sWidth = videoWidth.toDouble()
            sHeight = sWidth / viewAspect
            sx = 0.0
            sy = (videoHeight - sHeight) / 2
        }
        return CanvasCrop(
            sx = sx,
            sy = sy,
            sWidth = sWidth,
            sHeight = sHeight,
            canvasWidth = sWidth.roundToInt(),
            canvasHeight = sHeight.roundToInt(),
        )
    }

    private fun PixelSize.covers(): Boolean =
        width >= TARGET_WIDTH && height >= TARGET_HEIGHT

    private fun aspectDistance(size: PixelSize): Double =
        abs(size.width.toDouble() / size.height - ASPECT_RATIO)
}
