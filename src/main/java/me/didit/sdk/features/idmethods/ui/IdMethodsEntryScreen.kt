/*
 * Splits the options from every group into wallets, document types and a lookup flag, converts
 * them into the plain types ChooseIdScreen takes, and maps its callbacks back to the matching
 * MethodOption for onSelect. Documents are matched back by document type and wallets by provider
 * id. The first match wins, and a pick with no match is silently dropped.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import me.didit.sdk.R
import me.didit.sdk.features.document.components.ChooseIdScreen
import me.didit.sdk.features.document.components.ChooseWallet
import me.didit.sdk.features.idmethods.IdMethodsModel
import me.didit.sdk.features.idmethods.MethodGroup
import me.didit.sdk.features.idmethods.MethodOption
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.components.FeatureStepsHeader

/**
 * The ID-methods entry step. Composes [ChooseIdScreen] with the shared feature-step header; each
 * wallet option becomes a wallet in the wallet grid.
 */
@Composable
internal fun IdMethodsEntryScreen(
    groups: List<MethodGroup>,
    countryCode: String,
    showWalletPickerTitle: Boolean,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onChangeCountry: (() -> Unit)?,
    onSelect: (MethodOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    val options = IdMethodsModel.allOptions(groups)
    val wallets: List<MethodOption.Wallet> = options.filterIsInstance<MethodOption.Wallet>()
    val documents: List<MethodOption.Document> = options.filterIsInstance<MethodOption.Document>()
    val country = Country.from(countryCode)
    val documentTypes: List<DocumentType> = documents.map { it.documentType }
    // Each wallet keeps only its id, name and coming-soon flag; the id is what onWalletSelect uses
    // to find the option again.
    val walletItems: List<ChooseWallet> = wallets.map {
        ChooseWallet(
            id = it.provider.id,
            name = it.provider.name,
            comingSoon = it.provider.isComingSoon,
        )
    }
    // Lookup is a single flag, so one or several IdLookup options all show one lookup action.
    val hasIdLookup = options.any { it is MethodOption.IdLookup }
    // Keyed on documents and onSelect so a stale option list is never searched; if two document
    // options share a type, only the first can ever be selected.
    val onDocumentSelect = remember(documents, onSelect) {
        { type: DocumentType ->
            documents.firstOrNull { it.documentType == type }?.let { onSelect(it) }
            // The safe-call let yields Unit?, so this explicit Unit keeps the lambda typed as
            // returning Unit.
            Unit
        }
    }
    val onWalletSelect = remember(wallets, onSelect) {
        { wallet: ChooseWallet ->
            wallets.firstOrNull { it.provider.id == wallet.id }?.let { onSelect(it) }
            Unit
        }
    }
    // Lookup needs no matching because it always reports the single MethodOption.IdLookup object.
    val onIdLookup = remember(onSelect) { { onSelect(MethodOption.IdLookup) } }
    ChooseIdScreen(
        header = {
            // The header counts steps from 1.
            FeatureStepsHeader(
                step = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                onClose = onClose,
            )
        },
        country = country,
        onChangeCountry = onChangeCountry,
        documents = documentTypes,
        wallets = walletItems,
        lookup = hasIdLookup,
        onDocument = onDocumentSelect,
        onWallet = onWalletSelect,
        onLookup = onIdLookup,
        walletMark = { walletItem -> WalletMark(providerId = walletItem.id, providerName = walletItem.name) },
        titleOverride = if (showWalletPickerTitle) stringResource(R.string.didit_id_methods_wallet_picker_title) else null,
    )
}
