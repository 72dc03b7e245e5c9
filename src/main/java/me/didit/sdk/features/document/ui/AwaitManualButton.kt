/*
 * Shows the manual capture button after the wait in delayUncovered, which uses the detection
 * manager's manualButtonDelay and isCovered state, but only when no capture is running and no
 * image pair has been taken.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlin.Pair
import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.features.document.camera.delayUncovered

internal suspend fun awaitManualButton(
  detectionManager: DocumentDetectionManager,
  isCapturing: MutableState<Boolean>,
  capturedImage: MutableState<Pair<Bitmap, Bitmap>?>,
  showManualButton: MutableState<Boolean>,
) {
  // Waits for the configured delay (seconds) while the camera stays uncovered.
  delayUncovered(
    (detectionManager.manualButtonDelay * 1000).toLong(),
    detectionManager.isCovered,
  )
  // Checked after the wait, because a capture may have started or finished during the delay; in
  // either case the button stays hidden.
  if (!isCapturing.value && capturedImage.value == null) {
    showManualButton.value = true
  }
}
