/*
 * Composes the invisible single-line text field that receives OTP keystrokes and autofill, sized
 * to fill its parent box. Each invocation builds the style and keyboard options, then remembers a
 * semantics block, a focus handler and a value-change handler in replace groups. Each of these is
 * rebuilt only when the inputs it reads change. Edits pass through applyOtpEdit: accepted results
 * go to acceptInput, and rejected ones bump resetNonceState. Focus changes update isFocusedState,
 * hide the paste menu on blur, and request or cancel autofill.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.Autofill
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation

// Content of OTPCodeInput's box: the hidden text field that receives the code.
internal class OTPCodeInputField(
  private val masked: Boolean,
  private val alphanumeric: Boolean,
  private val smsAutofill: Boolean,
  private val boxScope: BoxScope,
  private val accessibilityLabel: String?,
  private val focusRequester: FocusRequester,
  private val hidePasteMenu: () -> Unit,
  private val autofill: Autofill?,
  private val autofillNode: AutofillNode?,
  private val fieldValue: TextFieldValue,
  private val code: String,
  private val codeLength: Int,
  private val acceptInput: (String) -> Unit,
  private val locked: Boolean,
  private val isFocusedState: MutableState<Boolean>,
  private val resetNonceState: MutableIntState,
) : Function2<Composer, Int, Unit> {
  @Suppress("UNCHECKED_CAST")
  override operator fun invoke(p1: Composer, p2: Int) {
    // The low bits of p2 report whether the arguments changed. When they report no change and the
    // composer allows skipping, the earlier output is kept and nothing below runs.
    if ((p2 and 3) == 2 && p1.skipping) {
      p1.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          -979186305,
          p2,
          -1,
          "me.didit.sdk.ui.components.OTPCodeInput.<anonymous>.<anonymous> (OTPCodeInput.kt:340)",
        )
      }
      // Text and caret are transparent, so the field draws nothing while it still holds focus and
      // takes input.
      val textStyle =
        TextStyle(
          color = Color.Transparent  // Hide text
        )
      val cursorBrush = SolidColor(Color.Transparent)
      val visualTransformation =
        if (masked) PasswordVisualTransformation() else VisualTransformation.None

      // alphanumeric gives an uppercase ASCII keyboard. Otherwise smsAutofill picks Number and the
      // fallback is NumberPassword. For example, alphanumeric=false with smsAutofill=true yields
      // KeyboardType.Number.
      val keyboardOptions =
        KeyboardOptions(
          capitalization = if (alphanumeric) KeyboardCapitalization.Characters
          else KeyboardCapitalization.None,
          autoCorrectEnabled = false,
          keyboardType = if (alphanumeric) KeyboardType.Ascii
          else if (smsAutofill) KeyboardType.Number else KeyboardType.NumberPassword,
          imeAction = ImeAction.Done,
        )
      // Fills the parent box, so a tap anywhere in the box reaches this field. The test tag lets
      // UI tests find it.
      val baseModifier = with(boxScope) { Modifier.matchParentSize() }.testTag("OTP_CODE_FIELD")

      p1.startReplaceGroup(-153698552)
      val labelModifier: Modifier
      // With a label, a semantics block setting contentDescription is remembered and recreated
      // only when the label changes. Without a label, the plain Modifier adds nothing.
      if (accessibilityLabel != null) {
        p1.startReplaceGroup(-153696985)
        val labelChanged = p1.changed(accessibilityLabel)
        val label: String = accessibilityLabel
        var properties = p1.rememberedValue()
        if (labelChanged || properties === Composer.Empty) {
          val describe: SemanticsPropertyReceiver.() -> Unit = {
            contentDescription = label
          }
          properties = describe
          p1.updateRememberedValue(properties)
        }
        p1.endReplaceGroup()
        labelModifier = Modifier.semantics(properties = properties as SemanticsPropertyReceiver.() -> Unit)
      } else {
        labelModifier = Modifier
      }
      p1.endReplaceGroup()
      val focusModifier = baseModifier.then(labelModifier).focusRequester(focusRequester)

      p1.startReplaceGroup(-153691774)
      // The focus handler captures hidePasteMenu, autofill and autofillNode, so a change in any of
      // them rebuilds it.
      val focusInvalid = p1.changed(hidePasteMenu) or p1.changedInstance(autofill) or
        p1.changedInstance(autofillNode)
      var onFocusChange = p1.rememberedValue()
      if (focusInvalid || onFocusChange === Composer.Empty) {
        val callback: (FocusState) -> Unit = { focusState ->
          handleFocusChange(hidePasteMenu, autofill, autofillNode, isFocusedState, focusState)
        }
        onFocusChange = callback
        p1.updateRememberedValue(onFocusChange)
      }
      p1.endReplaceGroup()
      val fieldModifier = focusModifier.onFocusChanged(onFocusChange as (FocusState) -> Unit)

      p1.startReplaceGroup(-153743484)
      // Any change in code, codeLength, alphanumeric or acceptInput rebuilds the handler, so its
      // comparisons use the current code.
      val valueInvalid = p1.changed(code) or p1.changed(codeLength) or p1.changed(alphanumeric) or
        p1.changed(acceptInput)
      var onValueChange = p1.rememberedValue()
      if (valueInvalid || onValueChange === Composer.Empty) {
        // A cursor or selection move leaves newValue.text equal to code, so neither branch fires.
        // Only a text change that applyOtpEdit maps back to code counts as rejected.
        val callback: (TextFieldValue) -> Unit = { newValue ->
          val newInput = applyOtpEdit(code, newValue.text, codeLength, alphanumeric)
          if (newInput != code) {
            acceptInput(newInput)
          } else if (newValue.text != code) {
            // Edit was rejected; bump the reset nonce.
            resetNonceState.intValue = resetNonceState.intValue + 1
          }
        }
        onValueChange = callback
        p1.updateRememberedValue(onValueChange)
      }
      p1.endReplaceGroup()

      // Arguments are positional: locked sets readOnly and singleLine is true. The trailing
      // integers are the change and default bitmasks for this call.
      BasicTextField(fieldValue, onValueChange as (TextFieldValue) -> Unit, fieldModifier, false, locked,
        textStyle, keyboardOptions, null, true, 0, 0, visualTransformation, null, null, cursorBrush, null,
        p1, 100859904, 24576, 46728)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }

  companion object {
    private fun handleFocusChange(
      hidePasteMenu: () -> Unit,
      autofill: Autofill?,
      autofillNode: AutofillNode?,
      isFocusedState: MutableState<Boolean>,
      focusState: FocusState,
    ) {
      isFocusedState.value = focusState.isFocused
      if (!focusState.isFocused) {
        hidePasteMenu()
      }
      // requestAutofillForNode needs the node's on-screen bounds, so autofill is driven only once
      // both objects exist and a bounding box is set.
      if (autofill != null && autofillNode != null && autofillNode.boundingBox != null) {
        if (focusState.isFocused) {
          autofill.requestAutofillForNode(autofillNode)
        } else {
          autofill.cancelAutofillForNode(autofillNode)
        }
      }
    }
  }
}
