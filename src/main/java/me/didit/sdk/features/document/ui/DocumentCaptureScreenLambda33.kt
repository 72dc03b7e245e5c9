/*
 * Turns an exception into a call to captureScreenFailure, bundling it with the session step,
 * capture side, switch state, camera manager, recorder, detection manager and four state holders
 * captured earlier. The states are MutableState and MutableIntState holders rather than plain
 * values, so any writes made by captureScreenFailure are seen by every other holder of them.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraSwitchState
import me.didit.sdk.models.SessionEventStep

class DocumentCaptureScreenLambda33(
  private val step: SessionEventStep?,
  private val side: DocumentCaptureSide,
  private val state: CameraSwitchState,
  private val manager: CameraManager,
  private val recorder: VideoSegmentRecorder,
  private val detectionManager: DocumentDetectionManager,
  private val state1: MutableState<Boolean>,
  private val state2: MutableState<Bitmap?>,
  private val state3: MutableState<Pair<String, String>?>,
  private val state4: MutableIntState,
) : Function1<Exception, Unit> {
  /**
   * Each exception passed in triggers one full failure call; repeated failures are not
   * deduplicated here.
   */
  override fun invoke(exception: Exception) {
    captureScreenFailure(
        step = step,
        side = side,
        state = state,
        manager = manager,
        recorder = recorder,
        detectionManager = detectionManager,
        state1 = state1,
        state2 = state2,
        state3 = state3,
        state4 = state4,
        exception = exception,
      )
  }
}
