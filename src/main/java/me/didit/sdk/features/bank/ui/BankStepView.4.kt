package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.bank.BankAccountOption
import me.didit.sdk.features.bank.BankModel
import me.didit.sdk.features.bank.BankResultKind
import me.didit.sdk.features.bank.BankState

@Composable
private fun ColumnScope.AccountsScreen(state: BankState, actions: BankActions) {
    val selected = state.selectedAccount
    // Filtered by id rather than by the selected object, so when no id is selected every account
    // lands in the other list.
    val others = state.accounts.filter { it.id != state.selectedAccountId }
    BankColumnScreen(
        stringResource(R.string.didit_bank_accounts_title),
        stringResource(R.string.didit_bank_accounts_description),
        BankNote(stringResource(R.string.didit_bank_accounts_note)),
        listOf(
            BankButton(
                stringResource(R.string.didit_common_continue),
                true,
                onClick = actions::confirmAccount,
            ),
        ),
    ) {
        val holderCount = state.holderCount
        // The note appears only when a count is known; zero still shows.
        if (holderCount != null) {
            BankTextNote(stringResource(R.string.didit_bank_holder_count, holderCount))
        }
        if (selected != null) {
            BankSectionLabel(stringResource(R.string.didit_bank_accounts_selected_label))
            AccountRow(state, selected, true, actions)
        }
        if (others.isNotEmpty()) {
            BankSectionLabel(stringResource(R.string.didit_bank_accounts_other_label), 20.dp)
            others.forEach { option ->
                AccountRow(state, option, false, actions)
            }
        }
        // The cancel error stays on this screen so the user can still pick an account and
        // continue.
        if (state.cancelFailed) {
            BankTextNote(stringResource(R.string.didit_upload_error_connection_failed))
        }
    }
}

@Composable
private fun AccountRow(
    state: BankState,
    option: BankAccountOption,
    selected: Boolean,
    actions: BankActions,
) {
    val bank = state.institution
    // Accounts without a name fall back to the institution name.
    val name = option.name.ifBlank { bank?.name.orEmpty() }
    BankRow(
        title = name,
        leading = { BankMark(bank?.name.orEmpty(), bank?.logoUrl) },
        subtitle = BankModel.displayMask(option.mask),
        selected = selected,
        selectable = true,
        onClick = { actions.selectAccount(option.id) },
    )
}

@Composable
private fun ColumnScope.WaitingScreen(state: BankState) {
    val bank = state.institution
    // "name · mask" of the chosen account, or the institution name when that is empty.
    val label = state.selectedAccount?.let { account ->
        listOfNotNull(
            account.name.takeUnless { it.isBlank() },
            BankModel.displayMask(account.mask),
        ).joinToString(" \u00b7 ").takeUnless { it.isBlank() }
    } ?: bank?.name
    BankCenterScreen(
        stringResource(R.string.didit_bank_matching_title),
        stringResource(R.string.didit_bank_matching_description),
        BankNote(stringResource(R.string.didit_bank_matching_note)),
        emptyList(),
        label,
    ) {
        BankHaloMark(bank?.name.orEmpty(), bank?.logoUrl, true)
    }
}

/** Whether the result is shown as a receipt rather than a match outcome. */
private fun isReceipt(state: BankState): Boolean {
    val resultKind = state.resultKind
    // A missing config counts as not showing the match result, since only an explicit true passes.
    val hidesMatch = BankModel.hidesMatch(
        resultKind,
        state.config?.showMatchResult == true,
        state.resultActions.canContinue,
    )
    // && binds tighter than ||, so Verified is always a receipt, while Connected or a hidden match
    // count only when the user can continue.
    return resultKind == BankResultKind.Verified ||
        (resultKind == BankResultKind.Connected || hidesMatch) && state.resultActions.canContinue
}
