package me.didit.sdk.features.face.capture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.os.Build

/**
 * EXIF orientations 5 to 8 swap the stored width and height.
 */
private val TRANSPOSING_ORIENTATIONS = 5..8

/**
 * English: EXIF orientation for a rotation in degrees; 270° maps to EXIF `8` (rotate −90°).
 * Português: Orientação EXIF para uma rotação em graus; 270° corresponde ao EXIF `8` (girar −90°).
 */
fun exifOrientationFor(rotationDegrees: Int): Int = when (rotationDegrees.mod(360)) {
    90 -> 6
    180 -> 3
    270 -> 8
    else -> 1
}

/**
 * English: Null-returning sibling of [decodeUpright].
 * Português: Variante que retorna nullável de [decodeUpright].
 */
fun decodeUprightOrNull(
    jpeg: ByteArray,
    orientation: Int = JpegExif.orientation(jpeg),
    color: DecodeColor = DecodeColor.AS_ENCODED,
    minUprightWidth: Int? = null,
): Bitmap? {
    val options = BitmapFactory.Options()
    if (color == DecodeColor.SRGB && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
    }
    if (minUprightWidth != null) {
        // This pass reads only the bounds and returns no bitmap.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
        // When the image is transposed, the upright width is the stored height.
        val stored = if (orientation in TRANSPOSING_ORIENTATIONS) options.outHeight else options.outWidth
        // For example, a stored width of 4000 with a minimum of 1000 gives a sample size of 4,
        // which decodes to a width of 1000.
        options.inSampleSize = sampleSizeFor(stored, minUprightWidth)
        options.inJustDecodeBounds = false
    }
    val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options) ?: return null
    val matrix = Matrix()
    when (orientation) {
        2 -> matrix.setScale(-1f, 1f)
        3 -> matrix.setRotate(180f)
        4 -> matrix.setScale(1f, -1f)
        5 -> {
            matrix.setRotate(90f)
            // The mirror is applied after the rotation.
            matrix.postScale(-1f, 1f)
        }
        6 -> matrix.setRotate(90f)
        7 -> {
            matrix.setRotate(-90f)
            matrix.postScale(-1f, 1f)
        }
        8 -> matrix.setRotate(-90f)
        else -> return decoded
    }
    val rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    // createBitmap can return the source itself, and recycling it then would invalidate the
    // result.
    if (rotated !== decoded) decoded.recycle()
    return rotated
}

/** English: [decodeUprightOrNull] for callers where decode failure is fatal. */
/** Português: [decodeUprightOrNull] para usos em que falha de decode é fatal. */
fun decodeUpright(
    jpeg: ByteArray,
    orientation: Int = JpegExif.orientation(jpeg),
    color: DecodeColor = DecodeColor.AS_ENCODED,
    minUprightWidth: Int? = null,
): Bitmap = decodeUprightOrNull(jpeg, orientation, color, minUprightWidth) ?: error("JPEG decode failed")

fun sampleSizeFor(width: Int, minWidth: Int): Int {
    var size = 1
    // This finds the largest power of two that keeps width / size ≥ minWidth. It returns 1 when
    // width < 2 × minWidth.
    while (width / (size * 2) >= minWidth) size *= 2
    return size
}
