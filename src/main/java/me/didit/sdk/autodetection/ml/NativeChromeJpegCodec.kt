package me.didit.sdk.autodetection.ml

import android.graphics.Bitmap
import me.didit.sdk.autodetection.tinydetect.jni.ChromeJpegEncoder
import me.didit.sdk.features.face.capture.BitmapCaptureCodec
import me.didit.sdk.features.face.capture.CaptureCodec
import me.didit.sdk.features.face.capture.chromeJpegQuality

/**
 * Encodes JPEG through the native [ChromeJpegEncoder]; every other codec
 * operation is delegated to [BitmapCaptureCodec].
 *
 * If the input is not ARGB_8888, it is copied to an ARGB_8888 bitmap first
 * and that copy is recycled after encoding.
 */
internal object NativeChromeJpegCodec : CaptureCodec<Bitmap> by BitmapCaptureCodec {
    override fun encodeJpeg(image: Bitmap, quality: Double): ByteArray {
        val rgba = if (image.config == Bitmap.Config.ARGB_8888) {
            image
        } else {
            // The native encoder is always given ARGB_8888, so any other config is converted into
            // an immutable copy.
            image.copy(Bitmap.Config.ARGB_8888, false)
                ?: error("ARGB_8888 copy failed")
        }
        try {
            return ChromeJpegEncoder.encode(rgba, chromeJpegQuality(quality))
                ?: error("Chrome JPEG encode failed")
        } finally {
            // Only the temporary copy is recycled, so the caller's bitmap stays usable. This runs
            // in finally so the copy is freed even when encoding fails.
            if (rgba !== image) rgba.recycle()
        }
    }
}
