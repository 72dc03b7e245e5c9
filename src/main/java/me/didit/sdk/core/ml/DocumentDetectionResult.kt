package me.didit.sdk.core.ml

/**
 * A detected document box in frame pixels, with the detector's [score].
 */
data class DocumentDetectionResult(
    val originX: Float,
    val originY: Float,
    val width: Float,
    val height: Float,
    val score: Float,
) {
    /** Width over height; 0 for a box without height. */
    val aspectRatio: Float
        get() = if (height > 0f) width / height else 0f

    /** True when the box reaches every edge of a [videoWidth] x [videoHeight] frame. */
    fun coversEntireFrame(videoWidth: Float, videoHeight: Float): Boolean =
        originX <= 0f && originY <= 0f && originX + width >= videoWidth && originY + height >= videoHeight
}
