package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.bank.bankRedirectIntent
import me.didit.sdk.features.bank.link.BankLinkAccess
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkScope
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.ui.BankButton
import me.didit.sdk.features.bank.ui.BankCenterScreen
import me.didit.sdk.features.bank.ui.BankColumnScreen
import me.didit.sdk.features.bank.ui.BankLink
import me.didit.sdk.features.bank.ui.BankMark
import me.didit.sdk.features.bank.ui.BankNote
import me.didit.sdk.features.bank.ui.BankTextNote
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Error view whose only action is close.
 */
@Composable
private fun NotFoundScreen(scope: ColumnScope, onClose: () -> Unit) {
    with(scope) {
        BankCenterScreen(
            leadingGlyph = {},
            title = stringResource(R.string.didit_bank_error_title),
            body = stringResource(R.string.didit_bank_error_description),
            note = null,
            buttons = listOf(
                BankButton(stringResource(R.string.didit_common_close), secondary = true, onClick = onClose),
            ),
        )
    }
}

/**
 * The body names the app, using the default merchant text when no name is known.
 */
@Composable
private fun SessionLostScreen(scope: ColumnScope, state: BankLinkUiState, onClose: () -> Unit) {
    with(scope) {
        BankCenterScreen(
            leadingGlyph = {},
            title = stringResource(R.string.didit_bank_link_session_title),
            body = stringResource(R.string.didit_bank_link_session_lede, appName(state)),
            note = null,
            buttons = listOf(
                BankButton(stringResource(R.string.didit_common_close), secondary = true, onClick = onClose),
            ),
        )
    }
}

/**
 * Entry view: the app name and the joined scope words fill the title and lede templates.
 */
@Composable
private fun EntryScreen(scope: ColumnScope, ui: BankLinkUiState, coordinator: BankLinkCoordinator) {
    val link = ui.link
    val app = appName(ui)
    val scopes = scopeWords(ui)
    // One-time access swaps the title and lede and shows a single step instead of the three-step
    // list.
    val once = ui.effectiveAccess == BankLinkAccess.ONE_TIME
    with(scope) {
        BankColumnScreen(
            title = stringResource(if (once) R.string.didit_bank_link_entry_title_once else R.string.didit_bank_link_entry_title, app),
            lede = stringResource(if (once) R.string.didit_bank_link_entry_lede_once else R.string.didit_bank_link_entry_lede, app, scopes),
            note = BankNote(stringResource(R.string.didit_bank_link_entry_no_password)),
            buttons = listOf(
                BankButton(stringResource(R.string.didit_bank_link_entry_start), secondary = true, onClick = coordinator::continueFromEntry),
            ),
            leadingGlyph = {
                BankMark(initials = rawAppName(ui), logoUrl = link?.customer?.logoUrl, size = 64.dp)
            },
        ) {
            Text(stringResource(R.string.didit_bank_link_entry_caption), color = ThemeManager.surface1, style = FlowType.caption, modifier = Modifier.padding(top = 12.dp))
            if (once) {
                StepRow(stringResource(R.string.didit_bank_link_entry_step_once), stringResource(R.string.didit_bank_link_entry_step_once_desc))
            } else {
                StepRow(stringResource(R.string.didit_bank_link_entry_step_bank), stringResource(R.string.didit_bank_link_entry_step_bank_desc))
                StepRow(stringResource(R.string.didit_bank_link_entry_step_accounts), stringResource(R.string.didit_bank_link_entry_step_accounts_desc))
                StepRow(stringResource(R.string.didit_bank_link_entry_step_end), stringResource(R.string.didit_bank_link_entry_step_end_desc))
            }
            BankTextNote(stringResource(R.string.didit_bank_link_entry_legal), topPadding = 20.dp)
            // Read here because the click lambda below is not composable and cannot read
            // LocalContext itself.
            val context = LocalContext.current
            BankLink(stringResource(R.string.didit_bank_link_entry_privacy_link, app)) {
                // If bankRedirectIntent returns null, the click does nothing and no activity is
                // started.
                bankRedirectIntent(context, "https://vendor.example/terms/verification-privacy-notice")?.let(context::startActivity)
            }
        }
    }
}

/**
 * An empty raw name becomes the default merchant string. Non-empty names pass through unchanged.
 */
@Composable
private fun appName(state: BankLinkUiState): String =
    rawAppName(state).ifEmpty { stringResource(R.string.didit_bank_merchant_default) }

/**
 * Not composable, so it can supply the raw, possibly empty, initials to BankMark without the
 * default merchant text.
 */
private fun rawAppName(state: BankLinkUiState): String {
    val link = state.link
    // Falls back from customer name to requester name, request name, then client brand. It yields
    // "" when all are null, never null.
    return link?.customer?.name ?: link?.requesterName ?: state.request.name ?: state.clientBrand.orEmpty()
}

@Composable
private fun scopeWords(state: BankLinkUiState): String {
    // Words always follow the fixed order identity, accounts, balances, transactions, whatever the
    // set's order. For example, {BALANCES, IDENTITY} gives join2(identity, balances).
    val words = buildList {
        if (BankLinkScope.IDENTITY in state.effectiveScopes) add(stringResource(R.string.didit_bank_link_scope_identity))
        if (BankLinkScope.ACCOUNTS in state.effectiveScopes) add(stringResource(R.string.didit_bank_link_scope_accounts))
        if (BankLinkScope.BALANCES in state.effectiveScopes) add(stringResource(R.string.didit_bank_link_scope_balances))
        if (BankLinkScope.TRANSACTIONS in state.effectiveScopes) add(stringResource(R.string.didit_bank_link_scope_transactions))
    }
    // Only four scopes are checked, so the else branch always sees exactly four words. An empty
    // set uses the "none" text rather than a blank.
    return when (words.size) {
        0 -> stringResource(R.string.didit_bank_link_scope_none)
        1 -> words[0]
        2 -> stringResource(R.string.didit_bank_link_scope_join2, words[0], words[1])
        3 -> stringResource(R.string.didit_bank_link_scope_join3, words[0], words[1], words[2])
        else -> stringResource(R.string.didit_bank_link_scope_join4, words[0], words[1], words[2], words[3])
    }
}

/**
 * Title above body, 14dp below the previous element.
 */
@Composable
private fun StepRow(title: String, body: String) {
    Column(Modifier.padding(top = 14.dp)) {
        Text(title, color = ThemeManager.primary, style = FlowType.rowTitle)
        Text(body, color = ThemeManager.surface1, style = FlowType.small, modifier = Modifier.padding(top = 2.dp))
    }
}

// Maps a consent row id to its icon; unknown or missing ids get the info icon.
private fun consentIcon(id: String?): Int = when (id) {
    "duration" -> R.drawable.didit_ic_vf_clock
    "frequency" -> R.drawable.didit_ic_vf_rotate_cw
    "who" -> R.drawable.didit_ic_vf_users
    "stop" -> R.drawable.didit_ic_vf_ban
    "what" -> R.drawable.didit_ic_vf_wallet
    else -> R.drawable.didit_ic_vf_info
}
