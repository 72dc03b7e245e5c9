/*
 * Wraps the documents step's shared Compose state holders and coordinator in an object that can be
 * called with no arguments, so the back-to-overview action can go wherever a () -> Unit is
 * expected. The object keeps references to the holders, not their values, so each call sees
 * whatever the states hold at that moment.
 */
package me.didit.sdk.features.kyb.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.models.kyb.KybDocumentUploadResponse

/** Callback that leaves the upload view and goes back to the documents overview. */
internal class DocumentUploadBackToOverview(
    private val isLoading: State<Boolean>,
    private val coordinator: KybCoordinator,
    private val uploadAnswer: MutableState<KybDocumentUploadResponse?>,
    private val selectedFileData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val selectedFileType: MutableState<FileTypeCategory?>,
    private val selectedImage: MutableState<Bitmap?>,
    private val localUploadError: MutableState<String?>,
    private val filedElsewhere: MutableState<FiledElsewhere?>,
    private val chosenGroup: MutableState<String?>,
    private val showingUpload: MutableState<Boolean>
) : () -> Unit {
    /**
     * Every call passes the same eleven captured references to backToOverview by name, so their
     * order in the call cannot mix them up.
     */
    override fun invoke() = backToOverview(
        isLoading = isLoading,
        coordinator = coordinator,
        uploadAnswer = uploadAnswer,
        selectedFileData = selectedFileData,
        selectedMimeType = selectedMimeType,
        selectedFileType = selectedFileType,
        selectedImage = selectedImage,
        localUploadError = localUploadError,
        filedElsewhere = filedElsewhere,
        chosenGroup = chosenGroup,
        showingUpload = showingUpload
    )
}
