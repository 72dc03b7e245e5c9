package me.didit.sdk.features.kyb.ui

import me.didit.sdk.features.kyb.KybCoordinator

/** Refreshes the documents step through the coordinator. */
internal suspend fun refreshDocumentUpload(coordinator: KybCoordinator) {
    // Suspends until the coordinator's refresh returns, so call it from a coroutine.
    coordinator.refreshDocumentsStep()
}
