/*
 * Suspending helper that only delegates to the coordinator's upload manager arrival check.
 */
package me.didit.sdk.features.face.ui

import me.didit.sdk.features.face.FaceCoordinator

internal suspend fun awaitUploadArrival(coordinator: FaceCoordinator) {
    coordinator.uploadManager.checkArrival()
}
