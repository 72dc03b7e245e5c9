/*
 * Compose effect cleanup that releases the camera manager by calling its cleanup when the effect
 * is disposed.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.DisposableEffectResult
import me.didit.sdk.features.document.camera.CameraManager

class CameraDisposable(
  private val cameraManager: CameraManager,
) : DisposableEffectResult {
  override fun dispose() {
    cameraManager.cleanup()
  }
}
