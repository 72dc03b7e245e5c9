package me.didit.sdk.features.document.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.features.idmethods.ui.WalletMark

/** A wallet row of [ChooseIdScreen]: provider id, display name and whether it is not offered yet. */
internal data class ChooseWallet(
    val id: String,
    val name: String,
    val comingSoon: Boolean,
)

/** The brand mark of the wallet provider [id], drawn in a row's leading slot. */
@Composable
internal fun flowProviderLogo(id: String) = WalletMark(providerId = id, providerName = id)

/** Trailing marker of a coming-soon wallet row. */
@Composable
internal fun FlowNotAvailablePillTrailing() = ChoicePill(stringResource(R.string.didit_id_methods_wallet_coming_soon))
