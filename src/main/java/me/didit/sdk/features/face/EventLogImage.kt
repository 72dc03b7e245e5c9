package me.didit.sdk.features.face

import me.didit.sdk.features.face.capture.CaptureCodec
import me.didit.sdk.features.face.capture.compressImage

/**
 * Caps event-log images: images wider than [MAX_WIDTH] are scaled down to [MAX_WIDTH]
 * (aspect preserved) before the same bounded compression. Generic over the pixel
 * type `I` via [CaptureCodec].
 */
internal class EventLogImage<I>(private val codec: CaptureCodec<I>) {

    /** Cap an event-log image to ≤ [TARGET_BYTES]. */
    fun encode(image: I): ByteArray =
        if (codec.width(image) <= MAX_WIDTH) {
            // Images up to MAX_WIDTH wide, including exactly 600, are compressed unscaled.
            compressImage(codec, image, TARGET_BYTES, MIN_LOW)
        } else {
            // Height over width, e.g. 1200x1600 gives 1.333, so the scaled image is 600x800.
            val ratio = codec.height(image).toDouble() / codec.width(image)
            val scaled = codec.scale(image, MAX_WIDTH, (MAX_WIDTH * ratio).toInt())
            try {
                compressImage(codec, scaled, TARGET_BYTES, MIN_LOW)
            } finally {
                // Only the scaled copy made here is released. The caller's image is left alone.
                codec.release(scaled)
            }
        }

    companion object {
        const val TARGET_BYTES = 50 * 1024
        private const val MIN_LOW = 0.25
        const val MAX_WIDTH = 600
    }
}
