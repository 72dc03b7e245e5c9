/*
 * Lets the user supply one side of a document by picking an image or file, or by choosing a
 * sandbox sample, and hands the result to DocumentUploadManager. Picked content is read fully into
 * memory and validated. It then becomes a preview bitmap plus the bytes, MIME type and
 * FileTypeCategory passed to DocumentUploadPreview; ordinary images are recompressed, while TIFF
 * and PDF bytes are kept as read. Encrypted PDFs are caught locally by a PdfRenderer probe or
 * later through the manager's needsPassword flag, and both paths use the same password sheet. The
 * manager's uploadStatus drives what is shown: terminal states reset the manager and call the
 * matching callback, data review and errors replace the screen with a status sheet, and otherwise
 * the preview or the capture choice appears.
 */
package me.didit.sdk.features.document.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.components.DocumentUploadStatusSheet
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.components.PdfPasswordSheet
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.sandbox.SandboxSampleDocument
import me.didit.sdk.features.sandbox.SandboxSampleLoader
import me.didit.sdk.features.sandbox.ui.SandboxDocumentSampleStrip
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkAlertDialog
import java.io.InputStream
import kotlin.io.readBytes
import kotlin.io.use
import kotlin.text.startsWith

/**
 * Document upload screen for one side (front/back) of a document.
 *
 * Shows two choices on entry:
 * - Scan with Camera (if available)
 * - Pick from Gallery or Files
 *
 * Handles: image validation and compression, TIFF and PDF files, PDF passwords,
 * sandbox sample documents, and the data review / error status sheet.
 */
@Composable
fun DocumentUploadScreen(
    side: DocumentUploadSide,
    country: Country?,
    type: DocumentType?,
    uploadManager: DocumentUploadManager,
    currentStep: Int,
    totalSteps: Int,
    canGoBack: Boolean,
    canScanInstead: Boolean,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onSampleSelected: ((DocumentType, String) -> Unit)? = null,
    onBack: () -> Unit,
    onScanInstead: () -> Unit,
    onUploadComplete: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit,
    onNeedBack: () -> Unit
) {
    val ctx = LocalContext.current
    // Scope tied to this composable; the sample uploads, corrections and password retries launched
    // in it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Each new status from the manager recomposes the screen and re-keys the terminal-status
    // LaunchedEffect below.
    val uploadStatus by uploadManager.uploadStatus.collectAsState()

    // File/image state
    var previewBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // fileBytes, fileMimeType and fileCategory are set together on each successful pick and
    // cleared together by clearSelection. They describe what DocumentUploadPreview receives, not
    // what was picked; for example, a picked PNG ends up here as bytes labelled image/jpeg.
    var fileBytes by remember { mutableStateOf<ByteArray?>(null) }
    var fileMimeType by remember { mutableStateOf<String?>(null) }
    var fileCategory by remember { mutableStateOf<FileTypeCategory?>(null) }
    var showImageSourceDialog by remember { mutableStateOf(false) }
    // Kept as raw MutableState objects as well as delegates, so the plain helpers showError,
    // validateImage and validateFileData can write them from inside the picker callbacks.
    val showValidationErrorState = remember { mutableStateOf(false) }
    var showValidationError by showValidationErrorState
    val validationErrorMessageState = remember { mutableStateOf("") }
    var validationErrorMessage by validationErrorMessageState

    // PDF password handling
    var showPdfPasswordModal by remember { mutableStateOf(false) }
    // Holds a locally detected encrypted PDF until a password is entered. It moves into fileBytes
    // only from the password sheet's onOpen, and is dropped by onChooseAnother.
    var pdfFileBytes by remember { mutableStateOf<ByteArray?>(null) }
    // Password for a locally detected encrypted PDF, passed to the preview as pdfPassword and
    // cleared by clearSelection.
    var submittedPdfPassword by remember { mutableStateOf<String?>(null) }
    // Records which path opened the password sheet: true when the manager reported needsPassword
    // for an upload already sent, false when isPdfEncrypted caught it before upload. onOpen
    // branches on this flag.
    var isApiPasswordError by remember { mutableStateOf(false) }
    var pdfFileName by remember { mutableStateOf<String?>(null) }

    // Observe password state from manager
    val needsPassword by uploadManager.needsPassword.collectAsState()
    // Consulted only on the server path: the sheet marks the password wrong only when
    // isApiPasswordError and this flag are both true.
    val isIncorrectPassword by uploadManager.isIncorrectPassword.collectAsState()

    // Photo Picker
    val photoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // Any exception while opening or reading the URI, including one from the image
            // helpers, ends in the generic processing-error dialog. Logging happens only when
            // SdkLogger is enabled.
            try {
                val items: InputStream? = ctx.contentResolver.openInputStream(uri)
                // A null stream leaves all state untouched. use closes the stream on every exit,
                // and return@use leaves only this block, so the remaining steps are skipped.
                items?.use { stream ->
                    val rawBytes = stream.readBytes()
                    // Fast path: get preview Bitmap for display
                    val bitmap = ImageProcessor.decodeForPreview(rawBytes) ?: run {
                        // A file that cannot be decoded into a bitmap stops here with the
                        // processing error, and the previous selection and upload status stay as
                        // they were.
                        showError(validationErrorMessageState, showValidationErrorState, ctx.getString(R.string.didit_upload_error_processing_image))
                        return@use
                    }

                    // In-memory checks
                    val validationOk = validateImage(ctx, validationErrorMessageState, showValidationErrorState, rawBytes, bitmap, isTiff = false)

                    // Reset only after validation passes
                    if (validationOk) {
                        // Resetting only after validation means a rejected pick does not wipe the
                        // status or selection the user already had.
                        uploadManager.reset()

                        // Show static Bitmap preview
                        previewBitmap = bitmap

                        // Compress for upload
                        val compressed = ImageProcessor.compressForFileUpload(bitmap)
                        // A null result from compressForFileUpload is reported as the processing
                        // error.
                        if (compressed != null) {
                            fileBytes = compressed
                            // The upload bytes come from the compressor rather than the original
                            // file, so they are labelled JPEG whatever format was picked.
                            fileMimeType = "image/jpeg"
                            fileCategory = FileTypeCategory.IMAGE
                        } else {
                            showError(validationErrorMessageState, showValidationErrorState, ctx.getString(R.string.didit_upload_error_processing_image))
                        }
                    }
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DocumentUploadScreen] Photo picker error: ${e.message}")
                showError(validationErrorMessageState, showValidationErrorState, ctx.getString(R.string.didit_upload_error_processing_image))
            }
        }
    }

    // Document Picker (Storage Access Framework - Files app)
    val documentPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            try {
                // The ContentResolver's MIME type, not the file name, chooses between the PDF and
                // image branches. A null or other type reads the bytes and then changes nothing.
                val mimeType = ctx.contentResolver.getType(uri)
                val inputStream: InputStream? = ctx.contentResolver.openInputStream(uri)
                // Uses the same stream handling as the photo picker: a null stream does nothing,
                // and return@use exits only this block.
                inputStream?.use { stream ->
                    val rawBytes = stream.readBytes()

                    // PDFs skip bitmap decoding and the dimension check; only their raw size is
                    // validated.
                    if (mimeType == "application/pdf") {
                        // In-memory size check
                        if (!validateFileData(ctx, validationErrorMessageState, showValidationErrorState, rawBytes)) return@use

                        // Unlike images, a PDF resets the manager before the encryption check, so
                        // an encrypted PDF starts from a cleared status even before a password is
                        // entered.
                        uploadManager.reset()

                        // Get file name for the password modal
                        val fileName = ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                            ?.use { if (it.moveToFirst()) it.getString(0) else null }
                        // The name is null when the query returns no cursor or no row;
                        // PdfPasswordSheet receives it as is.
                        pdfFileName = fileName

                        // Early encryption check: try opening with PdfRenderer
                        val encrypted = isPdfEncrypted(ctx, uri)
                        // The probe reopens the URI through a file descriptor instead of using
                        // rawBytes.
                        if (encrypted) {
                            // Store bytes for later submission
                            pdfFileBytes = rawBytes
                            // Marks the local path, so onOpen stores the password alongside the
                            // bytes instead of retrying an upload.
                            isApiPasswordError = false
                            showPdfPasswordModal = true
                        } else {
                            // Not encrypted, use raw bytes directly
                            previewBitmap = null // PDF has no preview bitmap
                            // An unencrypted PDF goes to the preview with its original bytes and
                            // MIME type and no password.
                            fileBytes = rawBytes
                            fileMimeType = mimeType
                            fileCategory = FileTypeCategory.PDF
                        }
                    } else if (mimeType != null && mimeType.startsWith("image/")) {
                        // Fast path: get preview Bitmap for display
                        val bitmap = ImageProcessor.decodeForPreview(rawBytes) ?: run {
                            showError(validationErrorMessageState, showValidationErrorState, ctx.getString(R.string.didit_upload_error_processing_image))
                            return@use
                        }

                        // In-memory checks
                        val isTiff = mimeType == "image/tiff"
                        val validationOk = validateImage(ctx, validationErrorMessageState, showValidationErrorState, rawBytes, bitmap, isTiff)

                        // Reset only after validation passes
                        if (validationOk) {
                            uploadManager.reset()

                            // Show static Bitmap preview
                            previewBitmap = bitmap

                            // TIFF bytes and their original MIME type go to the preview unchanged;
                            // the decoded bitmap is used only for display.
                            if (isTiff) {
                                // Store raw TIFF bytes for upload
                                fileBytes = rawBytes
                                fileMimeType = mimeType
                                fileCategory = FileTypeCategory.TIFF
                            } else {
                                // Compress for upload
                                val compressed = ImageProcessor.compressForFileUpload(bitmap)
                                if (compressed != null) {
                                    fileBytes = compressed
                                    fileMimeType = "image/jpeg"
                                    fileCategory = FileTypeCategory.IMAGE
                                } else {
                                    showError(validationErrorMessageState, showValidationErrorState, ctx.getString(R.string.didit_upload_error_processing_image))
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DocumentUploadScreen] Document picker error: ${e.message}")
                showError(validationErrorMessageState, showValidationErrorState, ctx.getString(R.string.didit_upload_error_processing_image))
            }
        }
    }

    // Chooses between the preview and the choice screen. Images always set previewBitmap, but PDFs
    // set it to null, so a PDF counts only through shouldShowIcon. For example, an unencrypted PDF
    // leaves previewBitmap null and fileCategory PDF, so canContinue equals PDF.shouldShowIcon.
    val canContinue = previewBitmap != null || fileCategory?.shouldShowIcon == true

    // Sample selection handler shared by both choice and preview screens
    val handleSampleSelected: (SandboxSampleDocument) -> Unit = { sample ->
        val isBack = side == DocumentUploadSide.BACK
        val assetRes = if (isBack && sample.backRes != null) sample.backRes else sample.frontRes
        val bytes = SandboxSampleLoader.loadJpegBytes(ctx, assetRes)
        if (bytes != null) {
            // Example for the lookup above: on the BACK side with a sample whose backRes is null,
            // frontRes is loaded. If loading returns null, nothing happens. Otherwise the caller
            // learns the sample's type and country before the manager is reset and the upload
            // starts.
            onSampleSelected?.invoke(sample.documentType, sample.country)
            uploadManager.reset()
            // The sample upload never touches local file state; its outcome reaches this screen
            // only through uploadStatus.
            scope.launch {
                uploadSampleDocument(uploadManager, bytes, sample, isBack)
            }
        }
    }

    // React to terminal upload statuses (Success, NeedBack, Advanced) via LaunchedEffect.
    LaunchedEffect(uploadStatus) {
        // Keyed on the status value, so this reruns for each new status. Each terminal case resets
        // the manager first, then calls the navigation callback with that status's payload.
        when (val status = uploadStatus) {
            is UploadStatusState.Success -> {
                uploadManager.reset()
                onUploadComplete(status.response)
            }
            is UploadStatusState.NeedBack -> {
                uploadManager.reset()
                onNeedBack()
            }
            is UploadStatusState.Advanced -> {
                uploadManager.reset()
                onAdvanced(status.nextStep)
            }
            else -> { /* Non-terminal states — no navigation needed */ }
        }
    }

    // Handle password response from middleware
    LaunchedEffect(needsPassword) {
        // Compared with true, so a null value does nothing. Setting isApiPasswordError makes
        // onOpen send the password for the pending upload instead of storing it with local bytes.
        // The manager's password state is reset once the sheet is raised.
        if (needsPassword == true) {
            // Middleware said PDF needs password — show the password modal
            isApiPasswordError = true
            showPdfPasswordModal = true
            uploadManager.resetPasswordState()
        }
    }

    // Show the status sheet while data review or an error is active
    val status = uploadStatus
    // Data review and error states take over the whole screen. The return below skips the preview,
    // the choice screen and every dialog that follows, including the validation dialog and the
    // password sheet, while this sheet is up.
    if (status is UploadStatusState.DataReview || status?.isError == true) {
        // onScanBack and onRetry both drop the local selection and the submitted PDF password and
        // reset the manager. Corrections go through the suspend submitCorrections in the
        // composition scope.
        DocumentUploadStatusSheet(
            state = status,
            onScanBack = {
                clearSelection(uploadManager, { previewBitmap = it }, { fileBytes = it }, { fileMimeType = it }, { fileCategory = it }, { submittedPdfPassword = it })
            },
            onRetry = {
                clearSelection(uploadManager, { previewBitmap = it }, { fileBytes = it }, { fileMimeType = it }, { fileCategory = it }, { submittedPdfPassword = it })
            },
            onComplete = { response ->
                uploadManager.reset()
                onUploadComplete(response)
            },
            onAdvanced = { nextStep ->
                uploadManager.reset()
                onAdvanced(nextStep)
            },
            onConfirmDataReview = { corrections -> scope.launch { submitCorrections(uploadManager, corrections) } })
        return
    }

    // A loading status keeps the preview visible even when no local file is held. This is the case
    // for sandbox samples, which never set previewBitmap or fileBytes.
    if (canContinue || status?.isLoading == true) {
        ScreenContainer(modifier = modifier) {
            // Show preview when file/image is selected or uploading
            DocumentUploadPreview(
                canGoBack = canGoBack,
                onBack = onBack,
                currentStep = currentStep,
                totalSteps = totalSteps,
                onClose = onClose,
                side = side,
                country = country,
                type = type,
                uploadManager = uploadManager,
                onSampleSelected = handleSampleSelected,
                previewBitmap = previewBitmap,
                fileCategory = fileCategory,
                fileBytes = fileBytes,
                fileMimeType = fileMimeType,
                pdfPassword = submittedPdfPassword,
                status = status,
                isLoading = status?.isLoading == true,
                onScanInstead = if (canScanInstead) onScanInstead else null,
                onPickFile = { showImageSourceDialog = true },
                scope = scope
            )
        }
    } else {
        // Show choice buttons (scan with camera or pick from gallery/files)
        DocumentCaptureChoice(
            header = {
                FeatureStepsHeader(
                    step = currentStep,
                    totalSteps = totalSteps,
                    onBack = if (canGoBack) onBack else null,
                    onClose = onClose
                )
            },
            back = side == DocumentUploadSide.BACK,
            country = country,
            documentType = type,
            onTakePhoto = if (canScanInstead) onScanInstead else null,
            onUpload = { showImageSourceDialog = true },
            extra = {
                SandboxDocumentSampleStrip(
                    country = country?.code,
                    type = type,
                    isBackSide = side == DocumentUploadSide.BACK,
                    enabled = true,
                    onSampleSelected = handleSampleSelected
                )
            }
        )
    }

    // Source Selection Dialog
    if (showImageSourceDialog) {
        SdkAlertDialog(
            onDismissRequest = { showImageSourceDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showImageSourceDialog = false
                    photoPickerLauncher.launch("image/*")
                }) {
                    Text(stringResource(R.string.didit_photo_gallery))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showImageSourceDialog = false
                    // MIME types accepted by the document picker
                    val supportedTypes = arrayOf(
                        "image/jpeg",
                        "image/png",
                        "image/webp",
                        "image/tiff",
                        "application/pdf"
                    )
                    documentPickerLauncher.launch(supportedTypes)
                }) {
                    Text(stringResource(R.string.didit_open_files))
                }
            },
            title = { Text(stringResource(R.string.didit_upload_choose_source)) },
            text = null
        )
    }

    // Validation Error Dialog
    if (showValidationError) {
        // Shows whatever message showError last stored. Dismissing only hides the dialog and
        // leaves the current selection unchanged.
        SdkAlertDialog(
            onDismissRequest = { showValidationError = false },
            confirmButton = {
                TextButton(onClick = { showValidationError = false }) {
                    Text(stringResource(R.string.didit_upload_retry))
                }
            },
            title = { Text(stringResource(R.string.didit_upload_error_title)) },
            text = { Text(validationErrorMessage) }
        )
    }

    // PDF Password Modal
    if (showPdfPasswordModal) {
        // wrong can be true only on the server path; a sheet opened by the local encryption check
        // never shows a password as wrong.
        PdfPasswordSheet(
            fileName = pdfFileName,
            wrong = isApiPasswordError && isIncorrectPassword,
            onOpen = { password ->
                if (isApiPasswordError) {
                    // Password requested by the server: send it for the pending upload
                    isApiPasswordError = false
                    showPdfPasswordModal = false
                    // The password goes to the manager for the upload already under way, and local
                    // file state is not touched.
                    scope.launch { retryUploadWithPassword(uploadManager, password) }
                } else {
                    // Locally detected encrypted PDF: keep the password with the file bytes
                    showPdfPasswordModal = false
                    // If the pending bytes are null, the sheet closes without selecting anything.
                    val bytes = pdfFileBytes
                    if (bytes != null) {
                        previewBitmap = null
                        fileBytes = bytes
                        fileMimeType = "application/pdf"
                        fileCategory = FileTypeCategory.PDF
                        submittedPdfPassword = password
                        // Clearing the pending copy after the move leaves fileBytes as the only
                        // holder of the PDF.
                        pdfFileBytes = null
                    }
                }
            },
            onChooseAnother = {
                showPdfPasswordModal = false
                pdfFileBytes = null
                submittedPdfPassword = null
                isApiPasswordError = false
                clearSelection(uploadManager, { previewBitmap = it }, { fileBytes = it }, { fileMimeType = it }, { fileCategory = it }, { submittedPdfPassword = it })
            }
        )
    }
}

// ── Helpers ─────────────────────────────────────────────────────

private fun showError(
    errorMessage: MutableState<String>,
    showError: MutableState<Boolean>,
    message: String
) {
    // Both values are Compose state, so the validation dialog appears with this message on the
    // next recomposition.
    errorMessage.value = message
    showError.value = true
}

/**
 * Reset all local file/preview state, the submitted PDF password and the upload manager.
 */
internal fun clearSelection(
    uploadManager: DocumentUploadManager,
    setPreview: (Bitmap?) -> Unit,
    setFileBytes: (ByteArray?) -> Unit,
    setMimeType: (String?) -> Unit,
    setCategory: (FileTypeCategory?) -> Unit,
    setPdfPassword: (String?) -> Unit
) {
    // Setters are passed in because the caller's state lives in delegated local variables. Local
    // state is cleared before the manager is reset.
    setPreview(null)
    setFileBytes(null)
    setMimeType(null)
    setCategory(null)
    setPdfPassword(null)
    uploadManager.reset()
}

/**
 * Validate image dimensions and upload size.
 * Returns false and shows error if validation fails.
 */
private fun validateImage(
    ctx: android.content.Context,
    errorMessage: MutableState<String>,
    showError: MutableState<Boolean>,
    rawBytes: ByteArray,
    previewBitmap: Bitmap,
    isTiff: Boolean
): Boolean {
    // Check dimensions
    if (ImageProcessor.isImageDimensionsValid(rawBytes) == false) {
        // Comparing with false means only a definite false rejects the image; any other result
        // goes on to the size check.
        showError(errorMessage, showError, ctx.getString(R.string.didit_upload_error_image_too_small))
        return false
    }

    // Check file size of the bytes that would be uploaded
    val bytesToCheck = ImageProcessor.uploadBytesForSizeCheck(rawBytes, previewBitmap, isTiff)
    if (!ImageProcessor.isFileSizeValid(bytesToCheck)) {
        showError(errorMessage, showError, ctx.getString(R.string.didit_upload_error_file_too_large))
        return false
    }

    return true
}

/**
 * Validate file size. Returns false and shows error if validation fails.
 */
private fun validateFileData(
    ctx: android.content.Context,
    errorMessage: MutableState<String>,
    showError: MutableState<Boolean>,
    bytes: ByteArray
): Boolean {
    // In this screen only the PDF branch calls this; images go through validateImage instead.
    if (!ImageProcessor.isFileSizeValid(bytes)) {
        showError(errorMessage, showError, ctx.getString(R.string.didit_upload_error_file_too_large))
        return false
    }
    return true
}

/**
 * Check if a PDF is encrypted by attempting to open it with PdfRenderer.
 * SecurityException is thrown for password-protected PDFs.
 */
private fun isPdfEncrypted(ctx: android.content.Context, uri: Uri): Boolean {
    return try {
        // If no descriptor can be opened for the URI, the file counts as not encrypted.
        val pfd = ctx.contentResolver.openFileDescriptor(uri, "r") ?: return false
        pfd.use {
            // Only whether the constructor succeeds matters. The renderer is closed at once, and
            // use then closes the descriptor.
            PdfRenderer(it).close()
            false // Can open without password → not encrypted
        }
    } catch (_: SecurityException) {
        // PdfRenderer throws SecurityException when the file needs a password or uses an
        // unsupported security scheme, so both cases open the password sheet.
        true // SecurityException → password-protected
    } catch (_: Exception) {
        // Any other failure lets the file continue as an unprotected PDF. The needsPassword effect
        // can still raise the sheet if the manager later reports that a password is required.
        false // Other errors → assume not encrypted
    }
}
