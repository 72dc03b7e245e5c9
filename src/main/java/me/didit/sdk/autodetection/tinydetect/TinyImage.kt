/*
 * Represents a width-by-height image held in one of three forms: packed Int pixels, a byte array,
 * or a ByteBuffer. Because the class is sealed, the when in byteCount must cover every subclass,
 * so a new form will not compile until it gets a case there.
 */
package me.didit.sdk.autodetection.tinydetect

import java.nio.ByteBuffer

internal sealed class TinyImage(
    val width: Int,
    val height: Int,
) {
    /**
     * byteCount counts four bytes per Int, so 100 pixels give 400.
     */
    class Argb(
        val pixels: IntArray,
        width: Int,
        height: Int,
    ) : TinyImage(width = width, height = height)

    class Rgba(
        val bytes: ByteArray,
        width: Int,
        height: Int,
    ) : TinyImage(width = width, height = height)

    class RgbaBuffer(
        val buffer: ByteBuffer,
        width: Int,
        height: Int,
    ) : TinyImage(width = width, height = height)

    // -1 when the buffer is not positioned at its start.
    internal val byteCount: Int
        get() = when (this) {
            is Argb -> pixels.size * 4
            is Rgba -> bytes.size
            is RgbaBuffer -> if (buffer.position() == 0) buffer.limit() else -1
        }
}
