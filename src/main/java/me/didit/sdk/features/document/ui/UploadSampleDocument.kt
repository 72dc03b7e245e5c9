package me.didit.sdk.features.document.ui

import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.features.sandbox.SandboxSampleDocument
import me.didit.sdk.models.session.ImageCaptureMethod

/**
 * The MIME type is fixed as image/jpeg whatever the bytes hold. The capture method is always
 * UPLOAD.
 */
internal suspend fun uploadSampleDocument(
    manager: DocumentUploadManager,
    data: ByteArray,
    sample: SandboxSampleDocument,
    isBack: Boolean,
) {
    // The password is left at its default; only the sample slug is passed.
    manager.uploadDocument(
        data,
        "image/jpeg",
        sample.documentType,
        sample.country,
        ImageCaptureMethod.UPLOAD,
        isBack,
        sandboxSample = sample.slug,
    )
}
