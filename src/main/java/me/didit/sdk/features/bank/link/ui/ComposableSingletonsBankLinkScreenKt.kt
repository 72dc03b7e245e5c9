/*
 * Holds a fixed set of composable lambdas that can be passed as slot content. Each is created
 * once, when the object is first used, rather than as a new lambda on every recomposition. Most
 * draw a BankRowIcon with one of three drawables; the rest show BankListSpinner.
 */
package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import me.didit.sdk.R
import me.didit.sdk.features.bank.ui.BankListSpinner
import me.didit.sdk.features.bank.ui.BankRowIcon

internal object `ComposableSingletons$BankLinkScreenKt` {
    internal val lambda_1: @Composable () -> Unit = { BankRowIcon(R.drawable.didit_ic_bank_info) }

    internal val lambda_2: @Composable () -> Unit = { BankRowIcon(R.drawable.didit_ic_bank_info) }

    internal val lambda_3: @Composable () -> Unit = { BankRowIcon(R.drawable.didit_ic_vf_user) }

    internal val lambda_4: @Composable () -> Unit = { BankRowIcon(R.drawable.didit_ic_vf_building) }

    /**
     * Unlike the others, this one runs with a ColumnScope receiver, so it only fits a slot whose
     * content is declared inside a column.
     */
    internal val lambda_5: @Composable ColumnScope.() -> Unit = { BankListSpinner() }

    internal val lambda_6: @Composable () -> Unit = { BankRowIcon(R.drawable.didit_ic_bank_info) }

    internal val lambda_7: @Composable () -> Unit = { BankRowIcon(R.drawable.didit_ic_bank_info) }

    internal val lambda_8: @Composable () -> Unit = { BankListSpinner() }

    internal val lambda_9: @Composable () -> Unit = { BankListSpinner() }

    internal val lambda_10: @Composable () -> Unit = { BankRowIcon(R.drawable.didit_ic_bank_info) }

    internal val lambda_11: @Composable () -> Unit = { BankRowIcon(R.drawable.didit_ic_bank_info) }

    internal val lambda_12: @Composable () -> Unit = { BankRowIcon(R.drawable.didit_ic_bank_info) }
}
