package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.bank.link.BankLinkAccess
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.link.LinkOfferedAccount
import me.didit.sdk.features.bank.ui.BankButton
import me.didit.sdk.features.bank.ui.BankColumnScreen
import me.didit.sdk.features.bank.ui.BankListSpinner
import me.didit.sdk.features.bank.ui.BankNote
import me.didit.sdk.features.bank.ui.BankRow
import me.didit.sdk.features.bank.ui.BankSectionLabel
import me.didit.sdk.features.bank.ui.BankTextNote

@Composable
private fun AccountsScreen(
    scope: ColumnScope,
    state: BankLinkUiState,
    coordinator: BankLinkCoordinator,
) {
    val app = appName(state)
    val bank = bankName(state)
    val accounts = state.offeredAccounts
    val items = accounts?.items.orEmpty()
    // Falls back to requiring one selection while the offered accounts have not loaded yet.
    val minSelected = accounts?.minSelected ?: 1
    val oneTime = state.effectiveAccess == BankLinkAccess.ONE_TIME

    scope.BankColumnScreen(
        title = stringResource(R.string.didit_bank_link_accounts_title),
        lede = when (bank) {
            // The count picks the plural form and is also a format argument. The bank-named
            // variant takes the bank first, then the count, then the app name.
            null -> pluralStringResource(
                R.plurals.didit_bank_link_accounts_lede_generic,
                items.size,
                items.size,
                app,
            )
            else -> pluralStringResource(
                R.plurals.didit_bank_link_accounts_lede,
                items.size,
                bank,
                items.size,
                app,
            )
        },
        note = BankNote(
            stringResource(
                if (oneTime) R.string.didit_bank_link_accounts_note_once
                else R.string.didit_bank_link_accounts_note,
            ),
        ),
        buttons = listOf(
            BankButton(
                label = stringResource(R.string.didit_bank_link_accounts_share),
                primary = true,
                loading = state.isBusy,
                enabled = state.selectedAccounts.size >= minSelected.coerceAtLeast(1),
                onClick = coordinator::shareAccounts,
            ),
        ),
    ) {
        // A load failure shows the retry note instead of the spinner. The spinner shows only while
        // the list is empty without a failure.
        if (state.accountsFailed) {
            BankTextNote(
                text = stringResource(R.string.didit_bank_link_accounts_load_error),
                onAction = remember(coordinator) { coordinator::accountsScreenRetry },
            )
        } else if (items.isEmpty()) {
            BankListSpinner()
        }
        // Shown whenever the list is marked reduced, whether or not it is still loading or failed.
        if (accounts?.reduced == true) {
            BankTextNote(
                text = stringResource(R.string.didit_bank_link_accounts_reduced, app),
            )
        }
        BankSectionLabel(
            text = when (bank) {
                null -> stringResource(R.string.didit_bank_link_accounts_group_generic)
                else -> stringResource(R.string.didit_bank_link_accounts_group, bank)
            },
        )
        // Each click lambda is remembered per coordinator and account, so rows keep the same
        // callback across recompositions.
        items.forEach { account ->
            AccountRow(
                account = account,
                selected = account.selectionToken in state.selectedAccounts,
                onClick = remember(coordinator, account) {
                    { coordinator.toggleAccount(account.selectionToken) }
                },
            )
        }
        actionErrorText(state)?.let { BankTextNote(it, 16.dp) }
    }
}

@Composable
private fun AccountRow(
    account: LinkOfferedAccount,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The label uses the account name, then the mask, then an empty string. The caption repeats
    // the mask after the type label.
    BankRow(
        label = account.name ?: account.mask.orEmpty(),
        leading = { Icon(imageVector = Icons.Outlined.AccountBalance, contentDescription = null) },
        caption = "${accountTypeLabel(account.type)} · ${account.mask.orEmpty()}",
        trailing = account.currency,
        selected = selected,
        onClick = onClick,
        bottomDivider = true,
    )
}
