/*
 * Compose disposable result that calls cleanup on the camera manager when its effect leaves
 * composition.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.DisposableEffectResult

import me.didit.sdk.features.document.camera.CameraManager

class CameraCleanupDisposable(
    private val cameraManager: CameraManager,
) : DisposableEffectResult {
    override fun dispose() {
        cameraManager.cleanup()
    }
}
