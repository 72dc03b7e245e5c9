package me.didit.sdk.features.idmethods

import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.WalletProvider

/**
 * An actual option the user can tap to start -- one per document type /
 * wallet provider.
 */
sealed class MethodOption {
    data class Document(val documentType: DocumentType) : MethodOption()

    /**
     * ID Lookup carries no data, so one shared instance serves every group.
     */
    object IdLookup : MethodOption()

    data class Wallet(val provider: WalletProvider) : MethodOption()
}
