package me.didit.sdk.features.document.ui

import me.didit.sdk.features.document.upload.DocumentUploadManager

/**
 * Corrections are passed through as given, and an empty map is not filtered out.
 */
internal suspend fun submitCorrections(
    manager: DocumentUploadManager,
    corrections: Map<String, Any>,
) {
    manager.submitDataReview(corrections)
}
