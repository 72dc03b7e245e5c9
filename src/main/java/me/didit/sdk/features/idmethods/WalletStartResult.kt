package me.didit.sdk.features.idmethods

import me.didit.sdk.models.session.WalletProvider

/**
 * Result of starting a wallet verification session.
 */
internal data class WalletStartResult(
    val walletVerificationId: String,
    val provider: WalletProvider,
    val authorizeUrl: String?,
    val device: WalletDevice,
    val inApp: Boolean = false,
    val verificationCode: String? = null,
    val digitalCredentialsRequest: String? = null,
)
