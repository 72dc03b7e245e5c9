/*
 * Forwards a KYB document-upload answer to the coordinator so the flow can continue.
 */
package me.didit.sdk.features.kyb.ui

import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.models.kyb.KybDocumentUploadResponse

internal suspend fun submitDocumentAnswer(
    coordinator: KybCoordinator,
    answer: KybDocumentUploadResponse,
) {
    coordinator.continueAfterDocumentAnswer(answer)
}
