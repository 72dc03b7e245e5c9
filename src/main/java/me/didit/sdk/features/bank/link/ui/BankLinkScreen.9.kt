package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.ui.BankButton
import me.didit.sdk.features.bank.ui.BankCenterScreen
import me.didit.sdk.features.bank.ui.BankColumnScreen
import me.didit.sdk.features.bank.ui.BankNote
import me.didit.sdk.features.bank.ui.BankRow
import me.didit.sdk.features.bank.ui.BankSectionLabel
import me.didit.sdk.features.bank.ui.BankTextNote

/**
 * Both buttons send the "reuse" decision: true keeps the existing link, false declines it. "Not
 * now" is disabled while busy, and the primary button shows loading instead.
 */
@Composable
private fun ConfirmReuseScreen(scope: ColumnScope, state: BankLinkUiState, coordinator: BankLinkCoordinator) {
    val session = state.state
    val existing = session?.detail?.existing
    // A missing session, detail or existing link gives an empty list, which hides the account
    // section.
    val accounts = existing?.accounts.orEmpty()
    // formatDate can yield null. A null date selects the generic title or button text and hides
    // the matching end-date note below.
    val newEnd = formatDate(existing?.newEndsAt)
    val currentEnd = formatDate(existing?.currentEndsAt)
    val app = appName(state)
    BankColumnScreen(
        scope = scope,
        title = if (currentEnd != null) {
            stringResource(R.string.didit_bank_link_reuse_title, app, currentEnd)
        } else {
            stringResource(R.string.didit_bank_link_reuse_title_generic, app)
        },
        lede = stringResource(R.string.didit_bank_link_reuse_lede),
        note = BankNote(stringResource(R.string.didit_bank_link_reuse_note)),
        actions = listOf(
            BankButton(
                title = if (newEnd != null) {
                    stringResource(R.string.didit_bank_link_reuse_keep, newEnd)
                } else {
                    stringResource(R.string.didit_bank_link_reuse_keep_generic)
                },
                isPrimary = true,
                isLoading = state.isBusy,
                onClick = remember(coordinator) { { coordinator.confirm("reuse", true) } }
            ),
            BankButton(
                title = stringResource(R.string.didit_bank_link_reuse_not_now),
                isPrimary = false,
                isEnabled = !state.isBusy,
                onClick = remember(coordinator) { { coordinator.confirm("reuse", false) } }
            )
        )
    ) {
        // Account summary.
        if (accounts.isNotEmpty()) {
            // The count is passed twice: once to choose the plural form and once as the format
            // argument.
            BankSectionLabel(pluralStringResource(R.plurals.didit_bank_link_reuse_accounts, accounts.size, accounts.size))
            // A nameless account is titled by its mask, or by an empty string. The subtitle keeps
            // the " · " separator even when the mask is missing.
            accounts.forEach { account ->
                BankRow(
                    title = account.name ?: account.mask.orEmpty(),
                    leading = { BankAccountIcon() },
                    subtitle = accountTypeLabel(account.type) + " · " + account.mask.orEmpty(),
                    badge = account.currency
                )
            }
        }
        if (currentEnd != null) {
            BankTextNote(stringResource(R.string.didit_bank_link_reuse_now_ends, currentEnd))
        }
        if (newEnd != null) {
            BankTextNote(stringResource(R.string.didit_bank_link_reuse_new_end, newEnd))
        }
        actionErrorText(state)?.let { BankTextNote(it, top = 16.dp) }
    }
}

@Composable
private fun ConfirmOneTimeScreen(scope: ColumnScope, state: BankLinkUiState, coordinator: BankLinkCoordinator) {
    val app = appName(state)
    val bank = bankName(state)
    // The title names the bank when it is known and the app otherwise.
    BankColumnScreen(
        scope = scope,
        title = stringResource(R.string.didit_bank_link_once_title, bank ?: app),
        lede = if (bank != null) {
            stringResource(R.string.didit_bank_link_once_lede, bank, app)
        } else {
            stringResource(R.string.didit_bank_link_once_lede_generic, app)
        },
        note = null,
        actions = buildList {
            // Continue is always the first action. "Choose another bank" is added only when
            // canOpenBankList is set.
            add(
                BankButton(
                    title = stringResource(R.string.didit_bank_link_once_continue),
                    isPrimary = true,
                    isLoading = state.isBusy,
                    onClick = remember(coordinator) { { coordinator.confirm("one_time_fallback", true) } }
                )
            )
            if (state.canOpenBankList) {
                add(
                    BankButton(
                        title = stringResource(R.string.didit_bank_choose_another_bank),
                        isPrimary = false,
                        isEnabled = !state.isBusy,
                        onClick = remember(coordinator) { coordinator::openAnotherBank }
                    )
                )
            }
        }
    ) {
        // Steps explainer.
        StepRow(stringResource(R.string.didit_bank_link_once_p1), stringResource(R.string.didit_bank_link_once_p1_desc))
        StepRow(stringResource(R.string.didit_bank_link_once_p2), stringResource(R.string.didit_bank_link_once_p2_desc))
        StepRow(stringResource(R.string.didit_bank_link_once_p3), stringResource(R.string.didit_bank_link_once_p3_desc))
        actionErrorText(state)?.let { BankTextNote(it, top = 16.dp) }
    }
}

@Composable
private fun CollectingScreen(scope: ColumnScope, state: BankLinkUiState) {
    // There are no actions, so the user cannot act while collecting.
    BankCenterScreen(
        scope = scope,
        title = stringResource(R.string.didit_bank_link_collecting_title),
        lede = stringResource(R.string.didit_bank_link_collecting_lede),
        note = null,
        actions = emptyList()
    ) { DiditSpinner() }
    // This error note is drawn after BankCenterScreen rather than in its content slot, and gets no
    // extra top offset.
    actionErrorText(state)?.let { BankTextNote(it) }
}

/**
 * Continue is never disabled or shown loading here, even while the spinner runs.
 */
@Composable
private fun FinishingScreen(scope: ColumnScope, onContinue: () -> Unit) {
    BankCenterScreen(
        scope = scope,
        title = stringResource(R.string.didit_bank_link_finishing_title),
        lede = stringResource(R.string.didit_bank_link_finishing_lede),
        note = null,
        actions = listOf(
            BankButton(title = stringResource(R.string.didit_common_continue), isPrimary = true, onClick = onContinue)
        )
    ) { DiditSpinner() }
}
