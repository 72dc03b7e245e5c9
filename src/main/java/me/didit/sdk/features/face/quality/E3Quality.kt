/*
 * Scores a JPEG capture for quality: it decodes the bytes into an ARGB image and loads the scoring
 * nets from a raw resource, then passes both as deferred lambdas, with the threshold and a start
 * timestamp, to a captureQuality overload that does the work.
 */
package me.didit.sdk.features.face.quality

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import me.didit.sdk.R

object E3Quality {
    @Volatile
    private var nets: List<E3Net>? = null

    /**
     * Double-checked locking on the volatile field loads the nets once; a failed parse leaves it
     * null, so the next call retries.
     */
    private fun nets(context: Context): List<E3Net> = nets ?: synchronized(this) {
        nets ?: context.resources.openRawResource(R.raw.didit_e3_weights).use { it.readBytes().let(E3Weights::parse) }
            .also { nets = it }
    }

    fun captureQuality(context: Context, jpeg: ByteArray, line: Double = -1.1): CaptureQuality? {
        val start = System.nanoTime()
        val app = context.applicationContext ?: context
        return captureQuality({ decode(jpeg) }, { nets(app) }, line, start)
    }

    internal fun decode(jpeg: ByteArray): E3Image {
        val opts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inScaled = false
        }
        val bitmap = requireNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts)) { "undecodable capture" }
        try {
            val argb = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(argb, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return E3Image.argb(argb, bitmap.width, bitmap.height)
        } finally {
            bitmap.recycle()
        }
    }
}
