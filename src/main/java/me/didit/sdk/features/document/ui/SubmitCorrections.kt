package me.didit.sdk.features.document.ui

import me.didit.sdk.features.document.upload.DocumentUploadManager

/**
 * Suspends until the review is submitted; any exception reaches the caller.
 * Corrections are passed through as given, and an empty map is not filtered out.
 */
internal suspend fun submitCorrections(
    uploadManager: DocumentUploadManager,
    corrections: Map<String, Any?>,
) {
    uploadManager.submitDataReview(corrections)
}
