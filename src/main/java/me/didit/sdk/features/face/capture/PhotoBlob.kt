package me.didit.sdk.features.face.capture

import android.graphics.Bitmap

/** English: JPEG bytes with an optional upright bitmap. */
/** Português: Bytes JPEG com um bitmap em pé opcional. */
class PhotoBlob(val jpeg: ByteArray, val upright: Bitmap? = null) {
    /**
     * The MIME type is fixed and does not depend on the bytes.
     */
    val type: String get() = "image/jpeg"
}
