/*
 * Wraps a no-argument call to captureScreenStart with everything it needs. That covers the camera
 * manager, detection manager, recorder, session step, side, switch state, upload manager, document
 * type, country, a coroutine scope, a read-only step state, three boolean states, two int states,
 * a pair state and the result callback. The states are shared holders, so whatever
 * captureScreenStart writes to them reaches every other reader. The scope is handed over as is,
 * and this class launches nothing itself.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraSwitchState
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionEventStep

class DocumentCaptureScreenLambda40(
  private val manager: CameraManager,
  private val detectionManager: DocumentDetectionManager,
  private val recorder: VideoSegmentRecorder,
  private val step: SessionEventStep?,
  private val side: DocumentCaptureSide,
  private val state: CameraSwitchState,
  private val state1: State<SessionEventStep?>,
  private val state2: MutableState<Boolean>,
  private val state3: MutableState<Boolean>,
  private val state4: MutableState<Boolean>,
  private val state5: MutableIntState,
  private val state6: MutableIntState,
  private val onResult: (DocumentCaptureResult) -> Unit,
  private val uploadManager: DocumentUploadManager?,
  private val type: DocumentType,
  private val country: Country?,
  private val scope: CoroutineScope,
  private val state7: MutableState<Pair<String, String>?>,
) : Function0<Unit> {
  /**
   * Invoking twice calls captureScreenStart twice with identical captured arguments; nothing
   * guards against repeats.
   */
  override fun invoke() {
    captureScreenStart(
        manager = manager,
        detectionManager = detectionManager,
        recorder = recorder,
        step = step,
        side = side,
        state = state,
        state1 = state1,
        state2 = state2,
        state3 = state3,
        state4 = state4,
        state5 = state5,
        state6 = state6,
        onResult = onResult,
        uploadManager = uploadManager,
        type = type,
        country = country,
        scope = scope,
        state7 = state7,
      )
  }
}
