/*
 * Encode runs the bitmap through downscale, compresses the result into an in-memory stream and
 * returns it as a single-line base64 string.
 */
package me.didit.sdk.features.idmethods

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * Selfie fallback: downscale so the longest edge is at most [MAX_EDGE_PX],
 * compress to JPEG at [JPEG_QUALITY], then base64-encode.
 */
object SelfieEncoder {
    const val MAX_EDGE_PX = 1280
    const val JPEG_QUALITY = 90

    fun encode(bitmap: Bitmap): String {
        val scaled = downscale(bitmap)
        val stream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
        // Only a scaled copy is recycled, so the caller's bitmap stays usable.
        if (scaled !== bitmap) scaled.recycle()
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }

    fun downscale(bitmap: Bitmap): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= MAX_EDGE_PX || longest == 0) return bitmap
        val scale = MAX_EDGE_PX.toFloat() / longest
        // For a 4000x3000 image the scale is 0.32, giving 1280x960; coerceAtLeast keeps a very
        // thin side from rounding to 0.
        val w = (bitmap.width * scale).roundToInt().coerceAtLeast(1)
        val h = (bitmap.height * scale).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }
}
