/*
 * Holds every argument of one OTPCodeInput call, including the content lambda and the three
 * changed bitmasks, so the runtime can call invoke later to run that call again. invoke forwards
 * them unchanged to recomposeOTPCodeInput and adds the composer and force value it is given.
 */
package me.didit.sdk.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Restart lambda that recomposes OTPCodeInput with the captured arguments.
class OTPCodeInputRestart(
  private val code: String,
  private val onCodeChange: (String) -> Unit,
  private val codeLength: Int,
  private val onComplete: (String) -> Unit,
  private val enabled: Boolean,
  private val masked: Boolean,
  private val alphanumeric: Boolean,
  private val smsAutofill: Boolean,
  private val locked: Boolean,
  private val accessibilityLabel: String?,
  private val modifier: Modifier,
  private val isError: Boolean,
  private val requestFocus: Boolean,
  private val content: Function5<*, *, *, *, *, *>,
  private val changed: Int,
  private val changed1: Int,
  private val changed2: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Every argument is passed by position, so this order must match recomposeOTPCodeInput's
   * parameter list exactly.
   */
  override operator fun invoke(composer: Composer, force: Int) {
    recomposeOTPCodeInput(
      code,
      onCodeChange,
      codeLength,
      onComplete,
      enabled,
      masked,
      alphanumeric,
      smsAutofill,
      locked,
      accessibilityLabel,
      modifier,
      isError,
      requestFocus,
      content,
      changed,
      changed1,
      changed2,
      composer,
      force,
    )
  }
}
