package me.didit.sdk.models.session

import android.net.Uri

/**
 * A file picked for an image or file-upload question, with its bytes in memory. [password]
 * unlocks a protected PDF.
 */
data class QuestionnaireFileInfo(
    val id: String,
    val fileUri: Uri,
    val fileName: String,
    val mimeType: String,
    val data: ByteArray,
    val password: String? = null,
)
