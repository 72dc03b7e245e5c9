package me.didit.sdk.features.face.quality

/**
 * An image in one of the formats Android capture naturally has. Pixels are converted only
 * for the cropped face window inside the scorer.
 */
class E3Image private constructor(
    val width: Int,
    val height: Int,
    private val rgba: ByteArray?,
    private val argb: IntArray?,
) {
    fun rgb(index: Int): Int {
        // The mask drops the alpha byte.
        argb?.let { return it[index] and 0xFF_FFFF }
        // Each factory sets exactly one of the two arrays, so this is non-null whenever argb is
        // null.
        val source = rgba!!
        // Four bytes per pixel; the fourth, alpha, is never read.
        val offset = index * 4
        return (source[offset].toInt() and 0xFF shl 16) or
            (source[offset + 1].toInt() and 0xFF shl 8) or
            (source[offset + 2].toInt() and 0xFF)
    }

    companion object {
        /** Wraps [bytes] without copying them. */
        fun rgba(bytes: ByteArray, width: Int, height: Int): E3Image {
            // Long math keeps width * height * 4 from overflowing Int.
            require(width > 0 && height > 0 && bytes.size.toLong() == width.toLong() * height * 4) { "bad RGBA size" }
            return E3Image(width, height, bytes, null)
        }

        /** For tightly packed Android ARGB_8888 Bitmap.getPixels output (alpha is discarded). */
        fun argb(pixels: IntArray, width: Int, height: Int): E3Image {
            require(width > 0 && height > 0 && pixels.size.toLong() == width.toLong() * height) { "bad ARGB size" }
            return E3Image(width, height, null, pixels)
        }
    }
}
