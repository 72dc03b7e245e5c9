/*
 * Compose effect cleanup that releases the video segment recorder first and then the detection
 * manager when the effect is disposed.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.DisposableEffectResult
import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder

class RecordingDisposable(
  private val videoRecorder: VideoSegmentRecorder,
  private val detectionManager: DocumentDetectionManager,
) : DisposableEffectResult {
  override fun dispose() {
    videoRecorder.cleanup()
    detectionManager.cleanup()
  }
}
