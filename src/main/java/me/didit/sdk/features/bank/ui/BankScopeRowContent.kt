/*
 * A composable callable that renders one bank data scope as a VfRow, picking its label string and
 * icon from the BankScopeRow value.
 */
package me.didit.sdk.features.bank.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.features.bank.BankScopeRow
import me.didit.sdk.ui.components.VfRow

internal class BankScopeRowContent(private val scope: BankScopeRow) {
    @Composable
    operator fun invoke() {
        // This when is used as an expression, so it must cover every case. Adding a new
        // BankScopeRow constant therefore fails to compile until it gets a label and icon pair
        // here.
        val (labelRes, iconRes) = when (scope) {
            BankScopeRow.HOLDER_NAME -> R.string.didit_bank_scope_holder_name to R.drawable.didit_ic_bank_profile_tick
            // ACCOUNT_MASKED and ACCOUNT_FULL share the card icon and differ only in their label.
            BankScopeRow.ACCOUNT_MASKED -> R.string.didit_bank_scope_account_masked to R.drawable.didit_ic_bank_card
            BankScopeRow.ACCOUNT_FULL -> R.string.didit_bank_scope_account_full to R.drawable.didit_ic_bank_card
            BankScopeRow.BALANCE -> R.string.didit_bank_scope_balance to R.drawable.didit_ic_bank_wallet
            BankScopeRow.TRANSACTIONS -> R.string.didit_bank_scope_transactions to R.drawable.didit_ic_receipt_text
            BankScopeRow.INCOME -> R.string.didit_bank_scope_income to R.drawable.didit_ic_bank_coins
        }
        // The label is resolved with stringResource inside composition, so it follows the current
        // configuration's locale.
        VfRow(title = stringResource(labelRes), icon = iconRes)
    }
}
