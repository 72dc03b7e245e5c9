package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.link.LinkInstitution

/**
 * Rows that can't be selected show the unavailable label and get no click handler. Selectable rows
 * are also disabled while the state is busy.
 */
@Composable
private fun InstitutionRow(
    bank: LinkInstitution,
    state: BankLinkUiState,
    showOneTimeOnly: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val selectable = bank.isSelectable()
    val disabledLabel = if (!selectable) stringResource(R.string.didit_bank_picker_unavailable) else null
    // The one-time hint is only shown for rows that can still be picked.
    val detail =
        if (selectable && showOneTimeOnly && bank.oneTimeOnly == true) {
            stringResource(R.string.didit_bank_link_picker_one_time_only)
        } else {
            null
        }
    me.didit.sdk.features.bank.ui.BankRow(
        label = bank.name.orEmpty(),
        glyph = { me.didit.sdk.features.bank.ui.BankMark(bank.name.orEmpty(), bank.logoUrl, 28.dp) },
        detail = detail,
        disabledLabel = disabledLabel,
        enabled = selectable && !state.isBusy,
        showChevron = true,
        modifier = modifier,
        onClick = if (selectable) onClick else null,
    )
}

/**
 * Both buttons are conditional, so the actions list is empty when there is no fallback and the
 * bank list can't be opened.
 */
@Composable
internal fun ColumnScope.UnsupportedScreen(
    ui: BankLinkUiState,
    coordinator: BankLinkCoordinator,
) {
    val appLabel = appName(ui)
    // A null bank name falls back to the generic title.
    val bankLabel = bankName(ui)
    // Fallback counts as available only when the flag is exactly true, so a missing state, detail
    // or flag hides the one-time option.
    val fallbackAvailable = ui.state?.detail?.canContinueOneTime == true
    me.didit.sdk.features.bank.ui.BankColumnScreen(
        title =
            bankLabel?.let { stringResource(R.string.didit_bank_link_unsupported_title, it) }
                ?: stringResource(R.string.didit_bank_link_unsupported_title_generic),
        lede =
            if (fallbackAvailable) {
                stringResource(R.string.didit_bank_link_unsupported_lede_fallback, appLabel)
            } else {
                stringResource(R.string.didit_bank_link_unsupported_lede)
            },
        notes = null,
        actions =
            buildList {
                if (fallbackAvailable) {
                    add(
                        me.didit.sdk.features.bank.ui.BankButton(
                            label = stringResource(R.string.didit_bank_link_unsupported_share_once),
                            primary = true,
                            onClick = remember(coordinator) { { coordinator.reviewOneTime() } },
                        ),
                    )
                }
                // When the one-time button is absent, this button becomes primary, so at most one
                // primary action is shown.
                if (ui.canOpenBankList) {
                    add(
                        me.didit.sdk.features.bank.ui.BankButton(
                            label = stringResource(R.string.didit_bank_choose_another_bank),
                            primary = !fallbackAvailable,
                            enabled = !ui.isBusy,
                            onClick = remember(coordinator) { { coordinator.openAnotherBank() } },
                        ),
                    )
                }
            },
    ) {
        actionErrorText(ui)?.let {
            me.didit.sdk.features.bank.ui.BankTextNote(it)
        }
    }
}

@Composable
internal fun ColumnScope.EmailScreen(
    ui: BankLinkUiState,
    actions: BankLinkCoordinator,
) {
    me.didit.sdk.features.bank.ui.BankColumnScreen(
        title = stringResource(R.string.didit_bank_link_email_title),
        lede = stringResource(R.string.didit_bank_link_email_lede),
        notes = me.didit.sdk.features.bank.ui.BankNote(stringResource(R.string.didit_bank_link_email_hint)),
        actions =
            listOf(
                me.didit.sdk.features.bank.ui.BankButton(
                    label = stringResource(R.string.didit_bank_link_email_continue),
                    primary = true,
                    busy = ui.isBusy,
                    enabled = ui.email.isNotBlank(),
                    onClick = remember(actions) { { actions.submitEmail() } },
                ),
            ),
    ) {
        // Only the "invalid_email" error code maps to the field's own error text; every action
        // error still reaches the note below.
        me.didit.sdk.features.bank.ui.BankInput(
            label = stringResource(R.string.didit_bank_link_email_label),
            value = ui.email,
            onValueChange = remember(actions) { { actions.updateEmail(it) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            error =
                if (ui.actionError?.code == "invalid_email") {
                    stringResource(R.string.didit_bank_link_email_invalid)
                } else {
                    null
                },
        )
        actionErrorText(ui)?.let {
            me.didit.sdk.features.bank.ui.BankTextNote(it, 16.dp)
        }
    }
}
