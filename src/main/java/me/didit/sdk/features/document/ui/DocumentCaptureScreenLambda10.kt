/*
 * Captures all arguments of a captureScreenUploadContent call and three changed values, so the
 * same content can be drawn again from a later composer. The arguments include the nullable upload
 * manager, the enabled and hint flags, and the retry, submit, switch, done, edit, close and reset
 * callbacks. Each invocation makes one call to captureScreenUploadContent with the stored values
 * plus the composer and force given at that moment, and keeps no state between invocations.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType

// Recomposition restart block: re-invokes the composable with the captured arguments.
class DocumentCaptureScreenLambda10(
  private val side: DocumentCaptureSide,
  private val country: Country?,
  private val type: DocumentType,
  private val uploadManager: DocumentUploadManager?,
  private val isEnabled: Boolean,
  private val modifier: Modifier,
  private val onRetry: () -> Unit,
  private val onSubmit: () -> Unit,
  private val onSwitch: (DocumentCaptureSide) -> Unit,
  private val onDone: (Boolean) -> Unit,
  private val onEdit: (Boolean) -> Unit,
  private val onClose: () -> Unit,
  private val showHint: Boolean,
  private val onReset: () -> Unit,
  private val changed: Int,
  private val changed1: Int,
  private val changed2: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * Arguments go by name, so reordering the constructor does not change the call, but a new
   * parameter of the target must be added in both places.
   */
  override fun invoke(composer: Composer?, force: Int) {
    captureScreenUploadContent(
        side = side,
        country = country,
        type = type,
        uploadManager = uploadManager,
        isEnabled = isEnabled,
        modifier = modifier,
        onRetry = onRetry,
        onSubmit = onSubmit,
        onSwitch = onSwitch,
        onDone = onDone,
        onEdit = onEdit,
        onClose = onClose,
        showHint = showHint,
        onReset = onReset,
        `$changed` = changed,
        `$changed1` = changed1,
        `$changed2` = changed2,
        composer = composer,
        force = force,
      )
  }
}
