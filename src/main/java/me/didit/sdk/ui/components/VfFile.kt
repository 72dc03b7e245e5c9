package me.didit.sdk.ui.components

import android.graphics.Bitmap

/** A picked document. [data] is the raw file bytes; [preview] is a preview image when available. */
class VfFile(
    val data: ByteArray,
    val mimeType: String,
    val name: String,
    val pages: Int? = null,
    val preview: Bitmap? = null,
    val locked: Boolean = false,
    val password: String? = null,
) {
    /**
     * Exact match only, so a MIME type with parameters appended is not treated as PDF.
     */
    val isPdf: Boolean
        get() = mimeType == "application/pdf"

    val sizeBytes: Int
        get() = data.size

    val kind: VfFileKind
        get() = when {
            isPdf -> VfFileKind.PDF
            mimeType.startsWith("image/") -> VfFileKind.IMAGE
            else -> VfFileKind.OTHER
        }

    /**
     * Returns a new file that shares the same data array and keeps locked unchanged.
     */
    fun withPassword(password: String): VfFile =
        VfFile(data, mimeType, name, pages, preview, locked, password)
}
