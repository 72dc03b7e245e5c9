/*
 * Shows a captured document photo with its quality check results, lets the user use or retake it,
 * then runs and follows the upload. DocumentQualityCheckScreen works out the checks and a display
 * bitmap once per capture and passes them to PhotoCheckScreen. It also layers an upload status
 * sheet on top, driven by the upload manager's status flow. Tapping use calls confirmDocument,
 * which resolves the document context, records a capture event and starts the upload in the
 * screen's coroutine scope. The isConfirming flag is shared by the screen and confirmDocument and
 * blocks a second submission while one is running.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.features.document.CapturedDocument
import me.didit.sdk.features.document.PhotoChecks
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.components.DocumentUploadStatusSheet
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.CheckRow
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.ProblemAction
import me.didit.sdk.ui.components.ProblemActionStyle
import me.didit.sdk.ui.components.StepHead
import me.didit.sdk.ui.components.StepScreen
import me.didit.sdk.ui.theme.FlowColors

/**
 * Side and country are only read when confirming; a null type falls back to ID card for the
 * preview aspect ratio but is passed as null to context resolution.
 */
@Composable
internal fun DocumentQualityCheckScreen(
    side: DocumentCaptureSide,
    capturedDocument: CapturedDocument,
    country: Country?,
    type: DocumentType?,
    uploadManager: DocumentUploadManager,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit,
    onUploadComplete: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit,
    onNeedBack: () -> Unit
) {
    // The scope is tied to this composable, so an upload started here is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val uploadStatus by uploadManager.uploadStatus.collectAsState()
    // Set by confirmDocument from the moment context resolves until the upload call returns or
    // throws.
    val isConfirming = remember { mutableStateOf(false) }
    // Keyed on capturedDocument, so the checks and the resized bitmap are rebuilt only for a new
    // capture, not on every recomposition caused by uploadStatus changes.
    val checks = remember(capturedDocument) { PhotoChecks.of(capturedDocument.image, capturedDocument.cornersVisible) }
    // The preview prefers displayImage, while the checks and the upload always use image.
    val photo = remember(capturedDocument) { ImageProcessor.resizeForDisplay(capturedDocument.displayImage ?: capturedDocument.image).asImageBitmap() }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Back becomes null, which disables it, while confirming or loading. An error still allows
        // back, but isBusy counts errors too, so the action buttons are hidden and the sheet's own
        // options remain.
        PhotoCheckScreen(
            header = {
                FeatureStepsHeader(
                    step = currentStep,
                    totalSteps = totalSteps,
                    onBack = onRetry.takeUnless { isConfirming.value || uploadStatus.isLoading },
                    onClose = onClose,
                )
            },
            checks = checks,
            photo = photo,
            aspectRatio = ImageProcessor.aspectRatio(type ?: DocumentType.ID_CARD),
            isBusy = isConfirming.value || uploadStatus.isLoading || uploadStatus.isError,
            onUse = { confirmDocument(uploadManager, type, country, side, capturedDocument, scope, isConfirming) },
            onRetake = onRetry
        )

        // Every sheet exit except onRetry resets the manager first, so a later visit starts from a
        // clean status. Retry upload resets and goes back through onNeedBack rather than sending
        // again.
        DocumentUploadStatusSheet(
            state = uploadStatus,
            onRetry = onRetry,
            onScanBack = {
                uploadManager.reset()
                onNeedBack()
            },
            onComplete = { nextStep ->
                uploadManager.reset()
                onUploadComplete(nextStep)
            },
            onAdvanced = { nextStep ->
                uploadManager.reset()
                onAdvanced(nextStep)
            },
            onConfirmDataReview = { values -> scope.launch { uploadManager.submitDataReview(values) } },
            photo = photo
        )
    }
}

/**
 * Stateless: the caller supplies the checks, the bitmap and both callbacks, and this function only
 * picks the texts and button layout from them.
 */
@Composable
internal fun PhotoCheckScreen(
    header: @Composable () -> Unit,
    checks: PhotoChecks,
    photo: ImageBitmap,
    aspectRatio: Float,
    isBusy: Boolean,
    onUse: () -> Unit,
    onRetake: () -> Unit
) {
    StepScreen(
        header = header,
        actions = when {
            // Showing no buttons while busy also stops a second tap on use from reaching
            // confirmDocument.
            isBusy -> emptyList()
            // With a problem, retake becomes primary and use stays available as a ghost button;
            // with no problem the roles swap.
            checks.hasProblem -> listOf(
                ProblemAction(stringResource(R.string.didit_doc_retake_photo), ProblemActionStyle.PRIMARY, onClick = onRetake),
                ProblemAction(stringResource(R.string.didit_doc_use_photo), ProblemActionStyle.GHOST, onClick = onUse)
            )
            else -> listOf(
                ProblemAction(stringResource(R.string.didit_doc_use_photo), ProblemActionStyle.PRIMARY, onClick = onUse),
                ProblemAction(stringResource(R.string.didit_doc_retake), ProblemActionStyle.GHOST, onClick = onRetake)
            )
        }
    ) {
        StepHead(
            title = stringResource(if (checks.hasProblem) R.string.didit_doc_retake_title else R.string.didit_doc_check_photo_title),
            subtitle = stringResource(
                when {
                    // Shows the first failing check in a fixed order: cut corners, then glare,
                    // then blur. A photo that is both glary and blurry shows the glare text. A
                    // null cornersVisible does not count as cut.
                    checks.cornersVisible == false -> R.string.didit_doc_problem_cut_body
                    checks.noGlare.not() -> R.string.didit_doc_retake_body_glare
                    checks.sharp.not() -> R.string.didit_doc_retake_body_blur
                    else -> R.string.didit_doc_check_photo_body
                }
            )
        )
        Image(
            bitmap = photo,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspectRatio)
                .clip(RoundedCornerShape(12.dp))
                .background(FlowColors.current.surface3)
        )
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // The corners row appears only when the corner result is known; null skips it.
            checks.cornersVisible?.let { CheckRow(stringResource(R.string.didit_doc_check_corners), done = it, review = it.not()) }
            CheckRow(stringResource(R.string.didit_doc_check_sharp), done = checks.sharp, review = checks.sharp.not())
            CheckRow(stringResource(R.string.didit_doc_check_glare), done = checks.noGlare, review = checks.noGlare.not())
        }
    }
}

private fun confirmDocument(
    manager: DocumentUploadManager,
    type: DocumentType?,
    country: Country?,
    side: DocumentCaptureSide,
    document: CapturedDocument,
    scope: CoroutineScope,
    isConfirming: MutableState<Boolean>
) {
    // A second call while one is in flight does nothing.
    if (isConfirming.value) return
    // If the context cannot be resolved, the function returns before setting the flag or sending
    // the event, so use can be tapped again.
    val params = manager.resolveDocumentContext(
        documentType = type,
        countryCode = country?.code,
        step = SessionEventStep.DOCUMENT_QUALITY_CHECK,
        source = "DocumentQualityCheckScreen.confirmDocument"
    ) ?: return
    isConfirming.value = true
    // Sent before the upload starts, so isSuccess reflects the capture, not the upload result.
    EventService.documentCaptured(
        isFrontSide = side == DocumentCaptureSide.FRONT,
        imageData = document.captureData,
        fileHash = document.fileHash,
        videoSegmentsCount = document.videoSegments.size,
        step = SessionEventStep.DOCUMENT_QUALITY_CHECK,
        isSubmit = true,
        additionalDetails = mapOf(
            "is_error" to false,
            "document_side" to side.name.lowercase(),
            "has_front_image" to (document.frontCameraImage != null)
        )
    )
    scope.launch {
        try {
            // Uses the resolved type and country code rather than the raw arguments. Back side is
            // true only for BACK, and the front camera image goes along when present.
            manager.uploadDocument(
                image = document.image,
                documentType = params.documentType,
                countryCode = params.countryCode,
                captureMethod = ImageCaptureMethod.CAMERA_SCAN,
                isBack = side == DocumentCaptureSide.BACK,
                frontImage = document.frontCameraImage,
                videoSegments = document.videoSegments
            )
        } finally {
            // Runs on success, failure and cancellation alike, so the flag never stays stuck and
            // the buttons can return.
            isConfirming.value = false
        }
    }
}
