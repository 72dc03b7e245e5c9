/*
 * Keeps the inputs of one captureScreenContent call: side, optional country, document type, the
 * back, cancel and capture callbacks with their enabled flags, a modifier and two changed values.
 * On invoke it repeats that call with the composer and force value supplied at that time. The
 * drawn content therefore reflects the stored values, not newer ones.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType

// Recomposition restart block: re-invokes the composable with the captured arguments.
class DocumentCaptureScreenLambda0(
  private val side: DocumentCaptureSide,
  private val country: Country?,
  private val type: DocumentType,
  private val onBack: () -> Unit,
  private val backEnabled: Boolean,
  private val onCancel: () -> Unit,
  private val cancelEnabled: Boolean,
  private val captureEnabled: Boolean,
  private val onCapture: () -> Unit,
  private val modifier: Modifier,
  private val changed: Int,
  private val changed1: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * Country may be null and is passed on unchanged; no argument is checked here.
   */
  override fun invoke(composer: Composer?, force: Int) {
    captureScreenContent(
        side = side,
        country = country,
        type = type,
        onBack = onBack,
        backEnabled = backEnabled,
        onCancel = onCancel,
        cancelEnabled = cancelEnabled,
        captureEnabled = captureEnabled,
        onCapture = onCapture,
        modifier = modifier,
        `$changed` = changed,
        `$changed1` = changed1,
        composer = composer,
        force = force,
      )
  }
}
