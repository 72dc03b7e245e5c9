package me.didit.sdk.ui

import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Lightweight setup for the Document AI upload step: forwards the upload
 * manager's completion to the flow's step-complete entry point.
 */
internal fun documentAiStepSetup(
    manager: DocumentAiUploadManager,
    coordinator: VerificationCoordinator,
) {
    // Only completion is forwarded. Nothing here starts the manager or wires responses or errors.
    manager.onComplete = { step -> coordinator.handleStepComplete(step) }
}
