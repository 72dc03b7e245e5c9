package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import android.text.BidiFormatter
import me.didit.sdk.R
import me.didit.sdk.features.bank.bankRedirectIntent
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.link.LinkInstitution
import me.didit.sdk.features.bank.link.LinkInstitutionRef
import me.didit.sdk.features.bank.link.bankLinkCustomerName
import me.didit.sdk.features.bank.ui.BankButton
import me.didit.sdk.features.bank.ui.BankCenterScreen
import me.didit.sdk.features.bank.ui.BankColumnScreen
import me.didit.sdk.features.bank.ui.BankLink
import me.didit.sdk.features.bank.ui.BankSectionLabel
import me.didit.sdk.features.bank.ui.BankTextNote

// Renew success and unavailable screens and the helpers that name the customer, bank,
// scopes and errors shown on them.
@Composable
internal fun RenewSuccessScreen(
    scope: ColumnScope,
    state: BankLinkUiState,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val appName = appName(state)
    // Show the new end date when available, else a generic line.
    val detail = state.state?.detail
    // With no session detail the count is 0, which still selects a plural form rather than hiding
    // the line.
    val count = detail?.accountsCount ?: 0
    // A null end date picks the generic lede below and drops the "until" note.
    val endDate = formatDate(detail?.endsAt)
    val manageUrl = detail?.safeManageUrl
    BankColumnScreen(
        scope = scope,
        title = stringResource(R.string.didit_bank_link_success_renew_title),
        lede = endDate?.let {
            // The count is passed twice: once to pick the plural form and once as the first format
            // argument, followed by the isolated app name and the end date.
            pluralStringResource(R.plurals.didit_bank_link_success_renew_lede, count, count, appName, it)
        } ?: pluralStringResource(R.plurals.didit_bank_link_success_renew_lede_generic, count, count, appName),
        actions = listOf(
            BankButton(
                text = stringResource(R.string.didit_common_continue),
                primary = true,
                onClick = onClose,
            ),
        ),
        detail = {
            BankSectionLabel(pluralStringResource(R.plurals.didit_bank_link_success_accounts, count, count))
            if (endDate != null) {
                BankTextNote(stringResource(R.string.didit_bank_link_success_until, endDate))
            }
            BankTextNote(stringResource(R.string.didit_bank_link_success_renew_ask))
            if (manageUrl != null) {
                BankLink(
                    text = stringResource(R.string.didit_bank_link_success_manage),
                    onClick = {
                        val intent = bankRedirectIntent(context, manageUrl)
                        if (intent != null) context.startActivity(intent)
                    },
                )
            }
        },
    )
}

@Composable
internal fun RenewUnavailableScreen(
    scope: ColumnScope,
    state: BankLinkUiState,
    onClose: () -> Unit,
) {
    BankCenterScreen(
        scope = scope,
        title = stringResource(R.string.didit_bank_link_ended_failed_title),
        lede = stringResource(R.string.didit_bank_link_ended_failed_lede, appName(state)),
        actions = listOf(BankButton(stringResource(R.string.didit_common_close), primary = true, onClick = onClose)),
    )
}

/** Raw customer name read off the link, or empty when there is none. */
private fun rawAppName(ui: BankLinkUiState): String =
    bankLinkCustomerName(ui.link?.customer?.name)
        ?: ""

/** Raw institution name: the first non-blank one from the session, the link or the chosen institution. */
private fun rawBankName(ui: BankLinkUiState): String? {
    // Precedence is session detail, then link, then chosen institution. Blank names count as
    // absent, so a blank session name falls through to the link's.
    ui.state?.detail?.institutionName?.takeIf { it.isNotBlank() }?.let { return it }
    ui.link?.institution?.name?.takeIf { it.isNotBlank() }?.let { return it }
    return ui.institution?.name?.takeIf { it.isNotBlank() }
}

/**
 * Wrap [value] in a BiDi isolate for the current locale so a name written in the other
 * direction can't reorder the text around it.
 */
@Composable
private fun isolated(value: String): String =
    BidiFormatter.getInstance(LocalConfiguration.current.locales[0]).unicodeWrap(value)

/**
 * Falls back to the localized generic company text when there is no customer name. Both paths are
 * isolated, so every caller gets wrapped text.
 */
@Composable
private fun appName(state: BankLinkUiState): String =
    bankLinkCustomerName(state.link?.customer?.name)?.let { isolated(it) }
        ?: isolated(stringResource(R.string.didit_bank_link_common_the_company))

/**
 * Checks the raw name, so the generic fallback from appName never counts as a name.
 */
private fun hasAppName(ui: BankLinkUiState): Boolean = rawAppName(ui).isNotBlank()

@Composable
private fun bankName(state: BankLinkUiState): String? = rawBankName(state)?.let { isolated(it) }

private fun institutionRef(bank: LinkInstitution): LinkInstitutionRef =
    LinkInstitutionRef(id = bank.id, name = bank.name, country = bank.country, logoUrl = bank.logoUrl)

/** Comma-separated words for the link's data scopes ("Transactions, Balances"). */
@Composable
private fun scopeWords(state: BankLinkUiState): String =
    scopeWordsOf(state.link?.data ?: emptyList())

@Composable
private fun scopeWordsOf(list: List<String>): String {
    // Unknown scope keys are dropped. An empty or all-unknown list yields an empty string.
    val map = list.mapNotNull {
        when (it) {
            "transactions" -> stringResource(R.string.didit_bank_link_scope_transactions)
            "accounts" -> stringResource(R.string.didit_bank_link_scope_accounts)
            "balances" -> stringResource(R.string.didit_bank_link_scope_balances)
            else -> null
        }
    }
    return map.joinToString(", ")
}

@Composable
private fun actionErrorText(state: BankLinkUiState): String? =
    when (state.actionError?.code) {
        // A null code and these codes all produce no message here. Any other unlisted code gets
        // the generic error.
        null, "invalid_email", "invalid_code", "code_attempts_exhausted" -> null
        "network" -> stringResource(R.string.didit_bank_link_error_network)
        "rate_limited" -> stringResource(R.string.didit_bank_link_error_rate_limited)
        else -> stringResource(R.string.didit_bank_link_error_generic)
    }

@Composable
private fun accountTypeLabel(accountType: String?): String {
    // A null or unrecognized account type falls back to the "other" label.
    return stringResource(
        when (accountType) {
            "current" -> R.string.didit_bank_link_accounts_type_current
            "savings" -> R.string.didit_bank_link_accounts_type_savings
            "card" -> R.string.didit_bank_link_accounts_type_card
            "loan" -> R.string.didit_bank_link_accounts_type_loan
            "investment" -> R.string.didit_bank_link_accounts_type_investment
            else -> R.string.didit_bank_link_accounts_type_other
        }
    )
}
