package me.didit.sdk.features.face.capture

/**
 * A small raw-image codec that frame-to-JPEG logic is generic over.
 */
internal interface CaptureCodec<I> {
    /** Width of [image] in pixels. */
    fun width(image: I): Int

    /** Height of [image] in pixels. */
    fun height(image: I): Int

    /** Returns [image] scaled to [width] x [height]. */
    fun scale(image: I, width: Int, height: Int): I

    /** Encodes [image] as JPEG at [quality]. */
    fun encodeJpeg(image: I, quality: Double): ByteArray

    /** Releases any underlying resources held by [image]. */
    fun release(image: I)
}
