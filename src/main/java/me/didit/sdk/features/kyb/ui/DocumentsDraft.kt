/*
 * Keeps the documents step's state in one object: a plain map plus Compose state holders for the
 * chosen group, the upload view flag and the current file selection. Every holder starts empty,
 * null or false.
 */
package me.didit.sdk.features.kyb.ui

import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateOf
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.models.kyb.KybDocumentGroupStatus
import me.didit.sdk.models.kyb.KybDocumentUploadResponse

/** Holds the state of the documents step. */
internal class DocumentsDraft {
    /**
     * Plain var, not Compose state, so assigning it does not trigger recomposition.
     */
    var countsSeen: Map<String, KybDocumentGroupStatus>? = null
    /**
     * Holds a read-only Set, so adding a group means assigning a new set, and that assignment is
     * what notifies readers.
     */
    val locallyCompleted = mutableStateOf<Set<String>>(emptySet())
    val chosenGroup = mutableStateOf<String?>(null)
    val showingUpload = mutableStateOf(false)
    val filedElsewhere = mutableStateOf<FiledElsewhere?>(null)
    val uploadAnswer = mutableStateOf<KybDocumentUploadResponse?>(null)
    val selectedFileData = mutableStateOf<ByteArray?>(null)
    val selectedMimeType = mutableStateOf<String?>(null)
    val selectedFileType = mutableStateOf<FileTypeCategory?>(null)
    val selectedImage = mutableStateOf<Bitmap?>(null)
    val localUploadError = mutableStateOf<String?>(null)
}
