/*
 * Sends the given bytes and MIME type to the manager's upload, taking the document type and
 * country code from the upload context. The capture method is always set to
 * ImageCaptureMethod.UPLOAD.
 */
package me.didit.sdk.features.document.ui

import me.didit.sdk.features.document.upload.DocumentUploadContext
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.session.ImageCaptureMethod

internal suspend fun uploadCapturedDocument(
    manager: DocumentUploadManager,
    data: ByteArray,
    mimeType: String,
    uploadContext: DocumentUploadContext,
    side: DocumentUploadSide,
    passwordToSend: String?,
) {
    // The back flag is true only for DocumentUploadSide.BACK, and any other side is sent as false.
    // A null password is passed on as is.
    manager.uploadDocument(
        data,
        mimeType,
        uploadContext.documentType,
        uploadContext.countryCode,
        ImageCaptureMethod.UPLOAD,
        side == DocumentUploadSide.BACK,
        passwordToSend,
    )
}
