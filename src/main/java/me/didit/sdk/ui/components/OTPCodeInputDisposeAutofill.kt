/*
 * Removes the given autofill node, by its id, from the autofill tree's children when the owning
 * DisposableEffect is disposed.
 */
package me.didit.sdk.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillTree

// Object expression for OTPCodeInput's DisposableEffect.
class OTPCodeInputDisposeAutofill(
  private val autofillTree: AutofillTree,
  private val autofillNode: AutofillNode,
) : DisposableEffectResult {
  override fun dispose() {
    autofillTree.children.remove(autofillNode.id)
  }
}
