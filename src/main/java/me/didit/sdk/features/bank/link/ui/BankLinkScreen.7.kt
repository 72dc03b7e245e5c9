package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.ui.BankButton
import me.didit.sdk.features.bank.ui.BankColumnScreen
import me.didit.sdk.features.bank.ui.BankInput
import me.didit.sdk.features.bank.ui.BankLink
import me.didit.sdk.features.bank.ui.BankNote
import me.didit.sdk.features.bank.ui.BankTextNote

// Email code, bank hop and returning screens of the bank link flow.
// rawBankName and actionErrorText are declared elsewhere in this file.
@Composable
internal fun EmailCodeScreen(
    scope: ColumnScope,
    ui: BankLinkUiState,
    actions: BankLinkCoordinator,
) {
    // Falls back to 6 digits when no state or detail is loaded; the same length gates Continue and
    // fills the label.
    val length = ui.state?.detail?.codeLength ?: 6
    scope.BankColumnScreen(
        title = stringResource(R.string.didit_bank_link_email_code_title),
        lede = stringResource(R.string.didit_bank_link_email_code_lede),
        buttons = listOf(
            BankButton(
                label = stringResource(R.string.didit_bank_link_email_code_continue),
                primary = true,
                busy = ui.isBusy,
                enabled = ui.code.length >= length,
                onClick = remember(actions) { actions::submitCode },
            ),
        ),
    ) {
        // Only an "invalid_code" error is shown on the field; other codes leave it without an
        // error.
        BankInput(
            label = stringResource(R.string.didit_bank_link_email_code_label, length),
            value = ui.code,
            onValueChange = remember(actions) { actions::onCodeChanged },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            error = if (ui.actionError?.code == "invalid_code") {
                stringResource(R.string.didit_bank_link_email_code_invalid)
            } else {
                null
            },
        )
        // Exhausted attempts show a lock note, but Resend stays available whenever the screen is
        // not busy.
        if (ui.actionError?.code == "code_attempts_exhausted") {
            BankTextNote(stringResource(R.string.didit_bank_link_email_code_locked), 16.dp)
        }
        BankLink(
            text = stringResource(R.string.didit_bank_link_email_code_resend),
            enabled = !ui.isBusy,
            onClick = remember(actions) { actions::resendCode },
        )
    }
}

@Composable
internal fun BankHopScreen(scope: ColumnScope, state: BankLinkUiState) {
    // The title falls back to the picker title when rawBankName returns null; with no buttons,
    // this screen offers no action.
    scope.BankColumnScreen(
        title = rawBankName(state) ?: stringResource(R.string.didit_bank_picker_title),
        lede = stringResource(R.string.didit_bank_consent_description),
        note = BankNote(stringResource(R.string.didit_bank_matching_note)),
        buttons = emptyList(),
    ) {}
}

@Composable
internal fun ReturningScreen(
    scope: ColumnScope,
    ui: BankLinkUiState,
    actions: BankLinkCoordinator,
) {
    val title = stringResource(R.string.didit_bank_link_returning_stuck_title)
    val lede = stringResource(R.string.didit_bank_link_returning_stuck_lede)
    // Check again is always first; the other two buttons are added only when their condition
    // holds, so the list holds one to three buttons.
    val buttons = buildList {
        add(
            BankButton(
                label = stringResource(R.string.didit_bank_link_returning_check_again),
                primary = true,
                onClick = remember(actions) { actions::checkAgain },
            ),
        )
        if (ui.institution != null) {
            add(
                BankButton(
                    label = stringResource(R.string.didit_bank_try_again),
                    primary = false,
                    enabled = !ui.isBusy,
                    onClick = remember(actions) { actions::retryBankStart },
                ),
            )
        }
        if (ui.offersAnotherBank) {
            add(
                BankButton(
                    label = stringResource(R.string.didit_bank_choose_another_bank),
                    primary = false,
                    enabled = !ui.isBusy,
                    onClick = remember(actions) { actions::openAnotherBank },
                ),
            )
        }
    }
    scope.BankColumnScreen(
        title = title,
        lede = lede,
        buttons = buttons,
    ) {
        // The error note appears only when actionErrorText returns text.
        actionErrorText(ui)?.let { BankTextNote(it) }
    }
}
