/*
 * Adapts Android bitmaps to the capture codec contract, converting the fractional quality argument
 * through chromeJpegQuality before encoding and throwing IllegalStateException when compression
 * reports failure.
 */
package me.didit.sdk.features.face.capture

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/**
 * Android codec over [Bitmap]. JPEG/size/scale ops delegate to the platform
 * pipeline (Bitmap.compress / Bitmap.createScaledBitmap). Stateless.
 */
object BitmapCaptureCodec : CaptureCodec<Bitmap> {
    private const val INITIAL_BUFFER_BYTES = 64 * 1024

    override fun width(image: Bitmap): Int = image.width

    override fun height(image: Bitmap): Int = image.height

    override fun encodeJpeg(image: Bitmap, quality: Double): ByteArray {
        // The 64 KiB starting capacity only presizes the buffer; it grows as needed, so larger
        // JPEGs still encode whole.
        val out = ByteArrayOutputStream(INITIAL_BUFFER_BYTES)
        if (!image.compress(Bitmap.CompressFormat.JPEG, chromeJpegQuality(quality), out)) {
            error("JPEG encode failed")
        }
        return out.toByteArray()
    }

    override fun scale(image: Bitmap, width: Int, height: Int): Bitmap =
        Bitmap.createScaledBitmap(image, width, height, /* filter = */ true)

    override fun release(image: Bitmap) {
        // The isRecycled check means a repeated release on the same image does nothing further.
        if (!image.isRecycled) image.recycle()
    }
}
