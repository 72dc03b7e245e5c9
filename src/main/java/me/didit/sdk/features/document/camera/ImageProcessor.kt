package me.didit.sdk.features.document.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/**
 * Decoding, size checks and JPEG encoding for images and files picked for upload.
 */
internal object ImageProcessor {
    /** Upload limit for a picked image, in MB. */
    private const val MAX_IMAGE_MB = 10

    /** Upload limit for a picked PDF, in MB. */
    private const val MAX_PDF_MB = 20

    /** Longest side of a decoded preview; larger images are subsampled on decode. */
    private const val PREVIEW_MAX_SIDE = 2048

    /** Shortest side an image needs to be readable. */
    private const val MIN_IMAGE_SIDE = 300

    private const val UPLOAD_JPEG_QUALITY = 85

    /** The upload limit in MB for a PDF when [isPdf], else for an image. */
    fun maxPoaFileSizeMb(isPdf: Boolean): Int = if (isPdf) MAX_PDF_MB else MAX_IMAGE_MB

    /** Whether [bytes] fit the limit for their kind, paired with that limit in MB. */
    fun isPoaFileSizeValid(bytes: ByteArray, isPdf: Boolean): Pair<Boolean, Int> {
        val limitMb = maxPoaFileSizeMb(isPdf)
        return (bytes.size <= limitMb * 1024 * 1024) to limitMb
    }

    /** Whether [bytes] fit the image upload limit. */
    fun isFileSizeValid(bytes: ByteArray): Boolean = isPoaFileSizeValid(bytes, false).first

    /**
     * Decodes [bytes], subsampled by powers of two until the longest side is at most
     * [PREVIEW_MAX_SIDE]; null when they are not an image.
     */
    fun decodeForPreview(bytes: ByteArray): Bitmap? {
        val bounds = readBounds(bytes) ?: return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > PREVIEW_MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    /** Whether both sides reach [MIN_IMAGE_SIDE]; null when the size cannot be read. */
    fun isImageDimensionsValid(bytes: ByteArray): Boolean? =
        readBounds(bytes)?.let { minOf(it.outWidth, it.outHeight) >= MIN_IMAGE_SIDE }

    /**
     * The bytes an upload would send: a TIFF goes as it is, any other image as the JPEG made
     * from [preview] (its own bytes when encoding fails).
     */
    fun uploadBytesForSizeCheck(bytes: ByteArray, preview: Bitmap, isTiff: Boolean): ByteArray =
        if (isTiff) bytes else compressForFileUpload(preview) ?: bytes

    /** [bitmap] as JPEG for upload; null when encoding fails. */
    fun compressForFileUpload(bitmap: Bitmap): ByteArray? {
        val out = ByteArrayOutputStream()
        return if (bitmap.compress(Bitmap.CompressFormat.JPEG, UPLOAD_JPEG_QUALITY, out)) out.toByteArray() else null
    }

    /** The image size read without decoding pixels; null when [bytes] are not an image. */
    private fun readBounds(bytes: ByteArray): BitmapFactory.Options? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        return options.takeIf { it.outWidth > 0 && it.outHeight > 0 }
    }
}
