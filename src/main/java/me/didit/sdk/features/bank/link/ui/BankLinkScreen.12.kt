package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.ui.BankButton
import me.didit.sdk.features.bank.ui.BankColumnScreen
import me.didit.sdk.features.bank.ui.BankMark
import me.didit.sdk.features.bank.ui.BankNote
import me.didit.sdk.features.bank.ui.BankRow
import me.didit.sdk.features.bank.ui.BankTextNote

@Composable
internal fun ColumnScope.RenewEntryScreen(state: BankLinkUiState, coordinator: BankLinkCoordinator) {
    val app = appName(state)
    val bank = bankName(state)
    val renew = state.link?.renew
    val currentEnd = formatDate(renew?.currentEndsAt)
    val newEnd = formatDate(renew?.newEndsAt)

    BankColumnScreen(
        title = stringResource(R.string.didit_bank_link_renew_entry_title, app),
        description = if (currentEnd != null && newEnd != null) {
            stringResource(R.string.didit_bank_link_renew_entry_lede, currentEnd, newEnd)
        } else {
            stringResource(R.string.didit_bank_link_renew_entry_lede_generic, app)
        },
        note = BankNote(if (bank != null) stringResource(R.string.didit_bank_link_renew_note_bank, bank)
            else stringResource(R.string.didit_bank_link_renew_note_bank_generic)),
        actions = listOf(
            BankButton(if (bank != null) stringResource(R.string.didit_bank_link_renew_continue, bank)
                else stringResource(R.string.didit_bank_link_renew_continue_generic),
                true, loading = state.isBusy, onClick = { coordinator.continueRenewal() }),
            BankButton(stringResource(R.string.didit_bank_link_reuse_not_now),
                false, enabled = !state.isBusy, onClick = { coordinator.decline() }),
        ),
    ) {
        RenewSummary(state)
        actionErrorText(state)?.let { BankTextNote(it, 16.dp) }
    }
}

@Composable
internal fun ColumnScope.RenewConfirmScreen(state: BankLinkUiState, coordinator: BankLinkCoordinator) {
    val app = appName(state)
    BankColumnScreen(
        title = stringResource(R.string.didit_bank_link_renew_entry_title, app),
        description = stringResource(R.string.didit_bank_link_renew_confirm_lede),
        note = BankNote(stringResource(R.string.didit_bank_link_renew_note_confirm)),
        actions = listOf(
            BankButton(stringResource(R.string.didit_bank_link_renew_keep), true, loading = state.isBusy, onClick = { coordinator.reconfirm(true) }),
            BankButton(stringResource(R.string.didit_bank_link_renew_stop), false, enabled = !state.isBusy, onClick = { coordinator.reconfirm(false) }),
        ),
    ) {
        RenewSummary(state)
        actionErrorText(state)?.let { BankTextNote(it, 16.dp) }
    }
}

/**
 * Shared by the entry and confirm screens, so both show the same app, institution and end-date
 * rows.
 */
@Composable
private fun RenewSummary(state: BankLinkUiState) {
    val renew = state.link?.renew
    val inst = state.link?.institution
    val currentEnd = formatDate(renew?.currentEndsAt)
    val newEnd = formatDate(renew?.newEndsAt)
    // Only mention the new end date when it differs from the current one
    val changedEnd = newEnd.takeIf { it != null && it != currentEnd }
    // An empty scope-word result becomes null, so the app row shows no reads line instead of a
    // blank one.
    val reads = scopeWordsOf(renew?.scopes ?: emptyList()).ifEmpty { null }
    BankRow(appName(state), { BankAppMark(28.dp) },
        if (reads != null) stringResource(R.string.didit_bank_link_renew_reads, reads) else null)
    // The institution row appears only when the link carries an institution. With no renew data or
    // accounts, the count is 0, which is both the plural selector and the shown number.
    if (inst != null) BankRow(inst.name.orEmpty(),
        { BankMark(inst.name.orEmpty(), inst.logoUrl, 28.dp) },
        pluralStringResource(R.plurals.didit_bank_link_reuse_accounts, renew?.accounts?.size ?: 0, renew?.accounts?.size ?: 0))
    // The "now ends" note after this one shows the current end, or the new end when the current
    // one is absent.
    changedEnd?.let { BankTextNote(stringResource(R.string.didit_bank_link_reuse_new_end, it)) }
    (currentEnd ?: newEnd)?.let { BankTextNote(stringResource(R.string.didit_bank_link_reuse_now_ends, it)) }
}
