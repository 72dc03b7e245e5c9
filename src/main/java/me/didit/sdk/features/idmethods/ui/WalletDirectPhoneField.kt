/*
 * Binds a phone-number text state to a labeled phone-keyboard field whose label is the phone
 * placeholder string; pressing done calls submit, and the focus requester lets the caller move
 * focus here.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

import me.didit.sdk.R
import me.didit.sdk.ui.components.LabeledField

// Wallet-direct phone number field; input is capped at 20 characters.

internal class WalletDirectPhoneField(
    private val phoneNumber: MutableState<String>,
    private val submit: () -> Unit,
    private val phoneFocus: FocusRequester,
) {
    @Composable operator fun invoke() {
        val placeholder = stringResource(R.string.didit_phone_placeholder)
        // The change handler is remembered per state object, so it is not rebuilt on each
        // recomposition; take(20) truncates typed or pasted input, so 25 digits keep only the
        // first 20.
        val value = phoneNumber.value; val onValueChange = remember(phoneNumber) { { v: String -> phoneNumber.value = v.take(20) } }
        LabeledField(label = placeholder, value = value,
            onValueChange = onValueChange,
            keyboardType = KeyboardType.Phone,
            onDone = submit,
            focusRequester = phoneFocus,
        )
    }
}
