package me.didit.sdk.features.investigator

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import kotlin.math.max

/** Largest photo the form takes, in bytes. */
private const val MAX_PHOTO_BYTES = 10 * 1024 * 1024

/** Longest side, in pixels, a photo is sent at. */
private const val MAX_SIDE = 2048

/** JPEG quality of a shrunk photo. */
private const val JPEG_QUALITY = 85

/** A photo the camera wrote, as a JPEG. */
fun cameraPhoto(name: String, bytes: ByteArray): InvestigatorPhoto = InvestigatorPhoto(name, "image/jpeg", bytes)

/** Reads the picked photo at [uri]: its display name, type and bytes. Throws when it can't be read. */
fun readPhoto(context: Context, uri: Uri): InvestigatorPhoto {
    val resolver = context.contentResolver
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment ?: "photo"
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Unreadable photo")
    return InvestigatorPhoto(name, resolver.getType(uri) ?: "application/octet-stream", bytes)
}

/**
 * Adds [added] to [current]: photos that aren't images or are too large are left out, and so is
 * everything past [max]. Returns the kept list and the last reason a photo was left out.
 */
fun acceptPhotos(
    current: List<InvestigatorPhoto>,
    added: List<InvestigatorPhoto>,
    max: Int,
): Pair<List<InvestigatorPhoto>, PhotoError?> {
    val kept = current.toMutableList()
    var error: PhotoError? = null
    for (photo in added) {
        error = when {
            !photo.mimeType.startsWith("image/") -> PhotoError.TYPE
            photo.bytes.size > MAX_PHOTO_BYTES -> PhotoError.SIZE
            kept.size >= max -> PhotoError.COUNT
            else -> { kept += photo; error }
        }
    }
    return kept to error
}

/** The photo as a JPEG no longer than [MAX_SIDE] on either side; unchanged when it can't be decoded. */
fun InvestigatorPhoto.shrunk(): InvestigatorPhoto {
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return this
    val scale = MAX_SIDE.toFloat() / max(bitmap.width, bitmap.height)
    val sized = if (scale < 1f) {
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
    } else {
        bitmap
    }
    val out = ByteArrayOutputStream()
    sized.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
    return InvestigatorPhoto(name.substringBeforeLast('.') + ".jpg", "image/jpeg", out.toByteArray())
}
