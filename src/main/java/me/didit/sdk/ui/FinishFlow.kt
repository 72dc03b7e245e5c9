package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Finishes the verification flow successfully.
 */
internal fun finishFlow(coordinator: VerificationCoordinator) {
    // Only the success ending is issued here.
    coordinator.finishWithSuccess()
}
