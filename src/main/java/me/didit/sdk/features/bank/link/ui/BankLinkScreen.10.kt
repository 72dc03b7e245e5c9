package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.bank.bankRedirectIntent
import me.didit.sdk.features.bank.link.BankLinkAccess
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.ui.BankButton
import me.didit.sdk.features.bank.ui.BankColumnScreen
import me.didit.sdk.features.bank.ui.BankLink
import me.didit.sdk.features.bank.ui.BankSectionLabel
import me.didit.sdk.features.bank.ui.BankTextNote

// Lays out the result of a completed bank link, with its lede text,
// account count, notes and manage action.
@Composable
private fun SuccessScreen(
    scope: ColumnScope,
    state: BankLinkUiState,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val app = appName(state)
    val detail = state.state
    val isOneTime = state.effectiveAccess == BankLinkAccess.ONE_TIME
    val reused = detail?.detail?.reused == true
    // A missing count falls back to 0, which still selects a valid plural form.
    val accountsCount = detail?.detail?.accountsCount ?: 0
    val endsAtLabel = formatDate(detail?.detail?.endsAt)
    // One-time access never offers a manage link, even when the detail carries a safe manage URL.
    val manageUrl = if (isOneTime) null else detail?.detail?.safeManageUrl
    scope.BankColumnScreen(
        title = stringResource(
            if (isOneTime) {
                // One-time is checked before reused, so a reused one-time link still gets the
                // one-time title and lede.
                R.string.didit_bank_link_success_title_once
            } else if (reused) {
                R.string.didit_bank_link_success_title_reused
            } else {
                R.string.didit_bank_link_success_title
            }
        ),
        lede = if (isOneTime) {
            stringResource(R.string.didit_bank_link_success_lede_once, app)
        } else if (reused && endsAtLabel != null) {
            stringResource(R.string.didit_bank_link_success_lede_reused, app, endsAtLabel)
        } else if (reused) {
            stringResource(R.string.didit_bank_link_success_lede_reused_generic, app)
        } else {
            if (endsAtLabel != null) {
                // The count appears twice: first to pick the plural form, then as the first format
                // argument.
                pluralStringResource(R.plurals.didit_bank_link_success_lede, accountsCount, accountsCount, app, endsAtLabel)
            } else {
                pluralStringResource(R.plurals.didit_bank_link_success_lede_generic, accountsCount, accountsCount, app)
            }
        },
        ctas = listOf(BankButton(stringResource(R.string.didit_common_continue), primary = true, onClick = onDone)),
        body = {
            BankSectionLabel(pluralStringResource(R.plurals.didit_bank_link_success_accounts, accountsCount, accountsCount))
            if (endsAtLabel != null && !isOneTime && !reused) {
                BankTextNote(stringResource(R.string.didit_bank_link_success_until, endsAtLabel))
            }
            if (isOneTime) {
                BankTextNote(stringResource(R.string.didit_bank_link_success_nothing_stays))
            }
            if (detail?.detail?.reduced == true) {
                BankTextNote(stringResource(R.string.didit_bank_link_success_reduced, app))
            }
            if (detail?.progress?.initialStatus == "partial") {
                BankTextNote(stringResource(R.string.didit_bank_link_success_partial_read))
            }
            if (!isOneTime) {
                BankTextNote(stringResource(R.string.didit_bank_link_success_renew_ask))
            }
            if (manageUrl != null) {
                // Keyed on context and URL, so the click handler is rebuilt only when either
                // changes.
                val openManage = remember(context, manageUrl) {
                    {
                        // A null intent from bankRedirectIntent means nothing is launched. The
                        // trailing Unit makes the lambda's type () -> Unit instead of Unit?.
                        bankRedirectIntent(context, manageUrl)?.let { context.startActivity(it) }
                        Unit
                    }
                }
                BankLink(label = stringResource(R.string.didit_bank_link_success_manage), onClick = openManage)
            }
            actionErrorText(state)?.let {
                BankTextNote(it, bottomPadding = 16.dp)
            }
        }
    )
}
