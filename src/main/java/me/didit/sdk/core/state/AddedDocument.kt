package me.didit.sdk.core.state

import android.graphics.Bitmap
import me.didit.sdk.models.DocumentType

/**
 * Represents a document that has been scanned and counted.
 */
class AddedDocument(
    val type: DocumentType?,
    val front: Bitmap?,
)
