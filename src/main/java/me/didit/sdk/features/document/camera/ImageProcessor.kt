package me.didit.sdk.features.document.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.RectF
import java.io.ByteArrayOutputStream
import me.didit.sdk.models.DocumentType

/**
 * Decoding, size checks, cropping and JPEG encoding for captured images and files picked for
 * upload.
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

    /** Longest side of a bitmap shown on screen. */
    private const val DISPLAY_MAX_SIDE = 1280

    /** Width over height of a passport page and of an ID card, as the capture guide draws them. */
    private const val PASSPORT_ASPECT_RATIO = 1.42f
    private const val CARD_ASPECT_RATIO = 1.586f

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

    /** Width over height of the guide frame for [type]. */
    fun aspectRatio(type: DocumentType): Float =
        if (type == DocumentType.PASSPORT) PASSPORT_ASPECT_RATIO else CARD_ASPECT_RATIO

    /** [bitmap] scaled down so its longest side is at most [DISPLAY_MAX_SIDE]. */
    fun resizeForDisplay(bitmap: Bitmap): Bitmap = scaleDown(bitmap, DISPLAY_MAX_SIDE)

    /** [bitmap] as JPEG at [quality] (0-100). */
    fun compressToJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }

    /**
     * A captured document as JPEG for upload, scaled down to at most [PREVIEW_MAX_SIDE]; the same
     * encoding serves every [documentType]. Null when encoding fails.
     */
    @Suppress("UNUSED_PARAMETER")
    fun prepareForUpload(image: Bitmap, documentType: DocumentType): ByteArray? =
        compressForFileUpload(scaleDown(image, PREVIEW_MAX_SIDE))

    /**
     * The part of a captured [bitmap] inside the guide frame [guide], given in the coordinates of
     * the [viewWidth] x [viewHeight] preview. [visibleRect] is the region of the bitmap the preview
     * showed; without it the preview's centre-crop of the bitmap is assumed. Returns [bitmap] as it
     * is when the view size or the guide is unknown.
     */
    fun cropToGuideFrame(bitmap: Bitmap, guide: RectF, viewWidth: Float, viewHeight: Float, visibleRect: Rect?): Bitmap {
        if (viewWidth <= 0f || viewHeight <= 0f || guide.isEmpty) return bitmap
        val visible = visibleRect?.let { RectF(it) } ?: run {
            val scale = maxOf(viewWidth / bitmap.width, viewHeight / bitmap.height)
            val w = viewWidth / scale
            val h = viewHeight / scale
            RectF((bitmap.width - w) / 2, (bitmap.height - h) / 2, (bitmap.width + w) / 2, (bitmap.height + h) / 2)
        }
        val sx = visible.width() / viewWidth
        val sy = visible.height() / viewHeight
        val left = (visible.left + guide.left * sx).toInt().coerceIn(0, bitmap.width - 1)
        val top = (visible.top + guide.top * sy).toInt().coerceIn(0, bitmap.height - 1)
        val right = (visible.left + guide.right * sx).toInt().coerceIn(left + 1, bitmap.width)
        val bottom = (visible.top + guide.bottom * sy).toInt().coerceIn(top + 1, bitmap.height)
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
    }

    private fun scaleDown(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= maxSide) return bitmap
        val scale = maxSide / longest.toFloat()
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }
}
