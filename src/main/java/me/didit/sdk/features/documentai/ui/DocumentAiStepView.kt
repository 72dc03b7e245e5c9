/*
 * Drives one Document AI upload step. It collects the upload manager's flows and picks the first
 * document that is not yet completed. It then chooses a screen from the chosen file, the upload
 * flag and the current failure. Draft state (Upload open flag, chosen file, last seen keys) is
 * reset per node, and the effect below clears it whenever the completed keys change. User actions
 * are wired into DocumentAiActions: sending and resending run on the given scope, and picker
 * errors appear in an alert dialog.
 */
package me.didit.sdk.features.documentai.ui

import android.graphics.BitmapFactory
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.documentai.DocumentAiFailure
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.features.sandbox.SandboxSampleLoader
import me.didit.sdk.features.sandbox.ui.SandboxSingleSampleStrip
import me.didit.sdk.models.session.DocumentAiMimeTypes
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.VF_UPLOAD_MIME_TYPES
import me.didit.sdk.ui.components.VfFile
import me.didit.sdk.ui.components.rememberVfFilePicker
import me.didit.sdk.ui.flow.rememberRetained

/**
 * Renders one Document AI step from a [DocumentAiUploadManager]: the documents list, an inline
 * Upload view (camera / gallery) and the review states.
 */
@Composable
internal fun DocumentAiStepView(
    uploadManager: DocumentAiUploadManager,
    totalSteps: Int,
    currentIndex: Int,
    onCancel: (() -> Unit)? = null,
    scope: CoroutineScope = rememberCoroutineScope(),
) {
    val context = LocalContext.current
    val documents by uploadManager.documents.collectAsState()
    val nodeId by uploadManager.nodeId.collectAsState()
    val completedKeys by uploadManager.completedKeys.collectAsState()
    val isUploading by uploadManager.isUploading.collectAsState()
    val failure by uploadManager.failure.collectAsState()

    // Per-node draft state is retained and keyed on the node, so it resets when a new node loads.
    val draft = key(nodeId) { rememberRetained { DocumentAiDraft(completedKeys) }.value }
    var showUpload by draft.open
    var selectedFile by draft.chosenFile
    var uploadError by remember(nodeId) { mutableStateOf<String?>(null) }

    // When the completed keys change, close the Upload view and drop the chosen file.
    // `keysSeen` starts at the seeded value so the first invocation resets nothing.
    LaunchedEffect(completedKeys) {
        if (completedKeys != draft.keysSeen) {
            showUpload = false
            selectedFile = null
        }
        draft.keysSeen = completedKeys
    }

    // Documents are taken in list order. When every key is completed this is null, and the
    // documents list is shown.
    val currentDocument = documents.firstOrNull { it.documentKey !in completedKeys }

    val normalized = DocumentAiMimeTypes.normalize(currentDocument?.allowedFileTypes ?: emptyList())
    // Keeps the order of VF_UPLOAD_MIME_TYPES and lets an allowed "image/jpg" also admit
    // "image/jpeg". For example, allowed ["image/jpg"] yields ["image/jpeg"] if that type is in
    // the upload list.
    val acceptedTypes = VF_UPLOAD_MIME_TYPES.filter { value ->
        value in normalized || (value == "image/jpeg" && "image/jpg" in normalized)
    }.toTypedArray()
    // Both the camera option and the sandbox sample are gated on this flag; the sample is always
    // sent as image/jpeg.
    val jpegAllowed = "image/jpeg" in acceptedTypes
    // If no upload type matches the document's allowed types, the picker falls back to the full
    // upload list instead of an empty filter. A picked file also clears any earlier failure.
    val picker = rememberVfFilePicker(
        onPicked = { file ->
            uploadManager.clearFailure()
            selectedFile = file
        },
        onError = { uploadError = it },
        mimeTypes = acceptedTypes.ifEmpty { VF_UPLOAD_MIME_TYPES },
    )

    // Branch order decides the screen. Sending wins over any failure while an upload is in flight.
    // Rejected and NoTriesLeft show even with no chosen file. NotReceived needs a file so it can
    // be resent. A Message failure only adds inline error text to the Chosen view. With no file
    // and Upload closed, the documents list is shown.
    val view = when {
        currentDocument == null -> DocumentAiView.Documents(documents, completedKeys)
        selectedFile != null && isUploading -> DocumentAiView.Sending(currentDocument, selectedFile!!)
        failure is DocumentAiFailure.Rejected -> DocumentAiView.Rejected(failure as DocumentAiFailure.Rejected)
        failure is DocumentAiFailure.NoTriesLeft -> DocumentAiView.NoTriesLeft(currentDocument)
        selectedFile != null && failure is DocumentAiFailure.NotReceived -> DocumentAiView.NotReceived(selectedFile!!)
        selectedFile != null -> DocumentAiView.Chosen(
            currentDocument,
            selectedFile!!,
            error = (failure as? DocumentAiFailure.Message)?.text,
        )
        showUpload -> DocumentAiView.Upload(currentDocument, canTakePhoto = jpegAllowed)
        else -> DocumentAiView.Documents(documents, completedKeys)
    }

    // Dropping both the failure and the file makes the next composition fall back to the Upload
    // view or the list.
    fun beginNewPick() {
        uploadManager.clearFailure()
        selectedFile = null
    }

    DocumentAiScreenContent(
        view = view,
        currentStep = currentIndex + 1,
        totalSteps = totalSteps,
        onClose = onCancel,
        actions = DocumentAiActions(
            open = { showUpload = true },
            back = { beginNewPick(); showUpload = false },
            takePhoto = { picker.takePhoto() },
            chooseFile = { picker.chooseFile() },
            send = {
                val file = selectedFile
                val key = currentDocument?.documentKey
                if (file != null && key != null) scope.launch {
                    // The file and key are read when Send is tapped, and nothing is launched if
                    // either is null.
                    uploadManager.uploadDocument(key, file.data, file.mimeType)
                }
            },
            resend = { scope.launch { uploadManager.resend() } },
            chooseAnother = { beginNewPick() },
            continueOn = { selectedFile = null; uploadManager.continueAfterNoTries() },
        ),
        sample = if (jpegAllowed) {
            {
                // The sample strip is disabled while an upload runs, so the chosen file cannot
                // change mid-send.
                SandboxSingleSampleStrip(
                    R.drawable.didit_sandbox_sample_docai_invoice,
                    R.string.didit_sandbox_sample_docai_invoice,
                    enabled = !isUploading,
                    onSampleSelected = {
                        // Bundled sandbox sample.
                        val bytes = SandboxSampleLoader.loadJpegBytes(context, R.drawable.didit_sandbox_sample_docai_invoice)
                        if (bytes != null) {
                            // Runs only when the bundled bytes load; otherwise the tap leaves the
                            // current state unchanged. The preview is decoded from the same bytes.
                            uploadManager.clearFailure()
                            selectedFile = VfFile(
                                data = bytes,
                                mimeType = "image/jpeg",
                                name = context.getString(R.string.didit_sandbox_sample_docai_invoice),
                                preview = BitmapFactory.decodeByteArray(bytes, 0, bytes.size),
                            )
                        }
                    },
                )
            }
        } else {
            // A null sample slot hides the sandbox strip when JPEG is not accepted.
            null
        },
    )

    // Picker errors show in this dialog until dismissed or OK is tapped. Because the error is
    // remembered per node, it is dropped when a new node loads.
    uploadError?.let { message ->
        SdkAlertDialog(
            onDismissRequest = { uploadError = null },
            confirmButton = {
                TextButton(onClick = { uploadError = null }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = { Text("Couldn't use this file") },
            text = { Text(message) },
        )
    }
}
