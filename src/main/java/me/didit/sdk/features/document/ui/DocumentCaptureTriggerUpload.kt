/*
 * Sends a camera-scanned document side to the upload manager, always tagged as CAMERA_SCAN. The
 * document type and country come from the upload context, and the back flag comes from the side.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.upload.DocumentUploadContext
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.session.ImageCaptureMethod

/**
 * Uploads a camera-scanned document side together with the previously captured
 * front image and the recorded video segments.
 */
internal suspend fun uploadCapturedDocument(
    manager: DocumentUploadManager,
    bitmap: Bitmap,
    uploadContext: DocumentUploadContext,
    side: DocumentCaptureSide,
    capturedVideoSegments: List<ByteArray>,
    frontCameraImage: MutableState<Bitmap?>
) {
    // frontCameraImage is read once, when this call is made, so the upload sends whatever front
    // bitmap the state holds then, which may be null; isBack is true only for BACK.
    manager.uploadDocument(
        image = bitmap,
        documentType = uploadContext.documentType,
        countryCode = uploadContext.countryCode,
        captureMethod = ImageCaptureMethod.CAMERA_SCAN,
        isBack = side == DocumentCaptureSide.BACK,
        frontImage = frontCameraImage.value,
        videoSegments = capturedVideoSegments
    )
}
