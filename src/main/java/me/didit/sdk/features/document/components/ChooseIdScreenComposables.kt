/*
 * Keeps the ID choice screen's fixed composable lambdas in one object, so each is built once and
 * then shared.
 */
package me.didit.sdk.features.document.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import me.didit.sdk.R

object `ComposableSingletons$ChooseIdScreenKt` {

    // Intentionally renders nothing for a wallet entry.
    internal val `lambda-1`: @Composable (ChooseWallet) -> Unit = {
    }

    /**
     * Resolves the wallet coming-soon text through stringResource, so it follows the current
     * locale.
     */
    internal val `lambda-2`: @Composable () -> Unit = {
        ChoicePill(stringResource(R.string.didit_id_methods_wallet_coming_soon))
    }

    internal val `lambda-3`: @Composable () -> Unit = {
        ChoiceTile(R.drawable.didit_ic_vf_id_card)
    }
}
