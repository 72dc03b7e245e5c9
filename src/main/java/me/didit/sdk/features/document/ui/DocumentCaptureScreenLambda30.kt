/*
 * Stores the inputs of a captureScreenCameraContent call: flash and torch flags, title and hint
 * tone, the camera switch state with its toggle, start and stop callbacks, the hint list, an
 * optional progress value, visibility, and hint and action callbacks. Each invocation redraws that
 * camera content once with the stored values and with the composer and force passed in. All values
 * are fixed at construction.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import me.didit.sdk.features.document.camera.CameraSwitchState

// Recomposition restart block: re-invokes the composable with the captured arguments.
class DocumentCaptureScreenLambda30(
  private val isFlashOn: Boolean,
  private val isTorchAvailable: Boolean,
  private val title: String,
  private val tone: CameraHintTone,
  private val isActive: Boolean,
  private val state: CameraSwitchState,
  private val onToggle: (Boolean) -> Unit,
  private val onStart: () -> Unit,
  private val onStop: () -> Unit,
  private val hints: List<CameraDetectionHint>,
  private val progress: Double?,
  private val isVisible: Boolean,
  private val onHint: (CameraDetectionHint) -> Unit,
  private val modifier: Modifier,
  private val onAction: (Boolean) -> Unit,
  private val changed: Int,
  private val changed1: Int,
  private val changed2: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * Progress may be null and is forwarded as null; the hint list is not checked, so an empty list
   * reaches the target as is.
   */
  override fun invoke(composer: Composer?, force: Int) {
    captureScreenCameraContent(
        isFlashOn = isFlashOn,
        isTorchAvailable = isTorchAvailable,
        title = title,
        tone = tone,
        isActive = isActive,
        state = state,
        onToggle = onToggle,
        onStart = onStart,
        onStop = onStop,
        hints = hints,
        progress = progress,
        isVisible = isVisible,
        onHint = onHint,
        modifier = modifier,
        onAction = onAction,
        `$changed` = changed,
        `$changed1` = changed1,
        `$changed2` = changed2,
        composer = composer,
        force = force,
      )
  }
}
