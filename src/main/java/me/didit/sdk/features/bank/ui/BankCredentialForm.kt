package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.bank.BankAccountProblem
import me.didit.sdk.features.bank.BankCredentialField
import me.didit.sdk.features.bank.BankCredentialFields
import me.didit.sdk.features.bank.BankCredentialKind
import me.didit.sdk.features.bank.BankCredentialSubmitError
import me.didit.sdk.features.bank.BankState

/**
 * The bank's own login form (or its follow-up challenge), built from the fields the bank asks
 * for. Values stay in this composition; cancelling takes the check back.
 */
@Composable
internal fun ColumnScope.CredentialFormScreen(state: BankState, actions: BankActions) {
    val fields = state.credentialFields
    val challenge = BankCredentialFields.isChallenge(fields)
    // The bank is named only when it was chosen here rather than inside the provider.
    val bank = state.institution?.takeUnless { it.searchesInProvider }?.name
    var values by remember(fields) { mutableStateOf(mapOf<String, String>()) }
    var revealed by remember(fields) { mutableStateOf(setOf<String>()) }
    val loading = state.isSubmitting || state.isCancelling
    val error = state.credentialError
    val invalid = error as? BankCredentialSubmitError.Invalid
    // A refusal that names no field is pinned to the first field.
    val refusedKey = invalid?.let { it.field ?: fields.firstOrNull()?.key }
    val canSubmit = fields.isNotEmpty() &&
        fields.all { !it.required || values[it.key].orEmpty().isNotEmpty() }
    val submit = {
        if (canSubmit && !loading) actions.submitCredentials(values.filterValues { it.isNotEmpty() })
    }

    BankColumnScreen(
        title = when {
            challenge -> stringResource(R.string.didit_bank_credentials_challenge_title)
            bank != null -> stringResource(R.string.didit_bank_credentials_title, bank)
            else -> stringResource(R.string.didit_bank_credentials_title_generic)
        },
        subtitle = when {
            !challenge -> stringResource(R.string.didit_bank_credentials_description)
            bank != null -> stringResource(R.string.didit_bank_credentials_challenge_description, bank)
            else -> stringResource(R.string.didit_bank_credentials_challenge_description_generic)
        },
        note = BankNote(stringResource(R.string.didit_bank_credentials_note), R.drawable.didit_ic_bank_lock),
        buttons = listOf(
            BankButton(
                stringResource(R.string.didit_bank_credentials_submit),
                primary = true,
                loading = state.isSubmitting,
                enabled = canSubmit,
                onClick = submit,
            ),
            BankButton(
                stringResource(R.string.didit_bank_account_cancel),
                primary = false,
                loading = state.isCancelling,
                onClick = actions::cancelAccountCheck,
            ),
        ),
    ) {
        fields.forEachIndexed { index, field ->
            key(field.key) {
                val label = BankCredentialFields.ownLabel(field, DiditSdk.languageCode)
                    ?.let { stringResource(it) } ?: field.label
                val fieldError = if (field.key == refusedKey) credentialErrorText(field, invalid?.reason) else null
                // The bank's own question is shown above the field that answers it.
                field.prompt?.let { BankTextNote(it, topPadding = if (index == 0) 25.dp else 16.dp) }
                if (field.kind == BankCredentialKind.CHOICE) {
                    BankSectionLabel(label, topPadding = if (field.prompt == null && index == 0) 25.dp else 16.dp)
                    field.choices.forEach { choice ->
                        BankRow(
                            title = choice.label,
                            leading = {},
                            bordered = values[field.key] == choice.value,
                            radio = true,
                            enabled = !loading,
                            onClick = { values = values + (field.key to choice.value) },
                        )
                    }
                } else {
                    val secret = field.kind == BankCredentialKind.PASSWORD
                    val shown = field.key in revealed
                    BankInput(
                        label = label,
                        value = values[field.key].orEmpty(),
                        onChange = { values = values + (field.key to it) },
                        enabled = !loading,
                        errorMessage = fieldError,
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = when (field.kind) {
                                BankCredentialKind.PASSWORD -> KeyboardType.Password
                                BankCredentialKind.OTP -> KeyboardType.NumberPassword
                                else -> KeyboardType.Text
                            },
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                        visualTransformation = if (secret && !shown) PasswordVisualTransformation() else VisualTransformation.None,
                        topPadding = if (field.prompt == null && index == 0) 25.dp else 16.dp,
                        trailingContent = if (secret) {
                            {
                                Text(
                                    stringResource(
                                        if (shown) R.string.didit_bank_credentials_hide_password
                                        else R.string.didit_bank_credentials_show_password,
                                    ),
                                    modifier = Modifier
                                        .clickable(role = Role.Button) { revealed = if (shown) revealed - field.key else revealed + field.key }
                                        .padding(start = 8.dp),
                                    color = bankPalette().ink,
                                    style = boardText(12.75.sp, 18.sp, (-0.2).sp, FontWeight.Medium),
                                )
                            }
                        } else {
                            null
                        },
                    )
                }
                fieldError?.let { FieldMessage(it, isError = true) }
            }
        }
        if (error is BankCredentialSubmitError.Failed) {
            FieldMessage(stringResource(R.string.didit_bank_credentials_failed), isError = true)
        }
    }
}

/** The message for a refused credential: a missing value, or the bank turning the value down. */
@Composable
private fun credentialErrorText(field: BankCredentialField, reason: BankAccountProblem?): String =
    stringResource(
        when {
            reason == BankAccountProblem.REQUIRED -> R.string.didit_bank_account_error_required
            field.challenge -> R.string.didit_bank_credentials_error_challenge_rejected
            field.prompt != null -> R.string.didit_bank_credentials_error_answer_rejected
            else -> R.string.didit_bank_credentials_error_rejected
        },
    )
