package me.didit.sdk.features.idmethods

import me.didit.sdk.core.localization.SupportedLanguage

/**
 * UAE Pass identity wallet: provider ids, failure mapping and button artwork choice.
 */
internal object UaePass {
    /** Provider id of the wallet; [LEGACY_WALLET_ID] is also accepted. */
    const val WALLET_ID = "uae_pass"
    private const val LEGACY_WALLET_ID = "uaepass"

    /** Failure reason reported when the account behind the Pass is not verified. */
    const val ACCOUNT_NOT_VERIFIED = "account_not_verified"

    /** Delay before the wallet may be opened again. */
    const val OPEN_AGAIN_DELAY_MS = 5_000L

    /** Kind of error shown for a failed UAE Pass attempt. */
    enum class ErrorKind { UNVERIFIED, FAILED, CANCELLED }

    /**
     * Exact, case-sensitive match, so ids such as "UAE_PASS" or ones with surrounding spaces are
     * not treated as this wallet.
     */
    fun isWallet(providerId: String): Boolean = providerId == WALLET_ID || providerId == LEGACY_WALLET_ID

    /**
     * Cancellation is checked first: a cancelled attempt reporting account_not_verified still maps
     * to CANCELLED. Any other reason, including null, gives FAILED.
     */
    fun errorKind(failure: WalletFailure, failureReason: String?): ErrorKind = when {
        failure == WalletFailure.CANCELLED -> ErrorKind.CANCELLED
        failureReason == ACCOUNT_NOT_VERIFIED -> ErrorKind.UNVERIFIED
        else -> ErrorKind.FAILED
    }

    /** Language variant of the button artwork, with its aspect ratio. Arabic UIs use the
     *  AR artwork, every other language the EN one. */
    enum class ButtonLanguage(val aspectRatio: Float) {
        EN(5.28f),
        AR(6.08f),
    }

    /**
     * Only ARABIC selects AR; every other language falls back to EN.
     */
    fun buttonLanguage(language: SupportedLanguage): ButtonLanguage =
        if (language == SupportedLanguage.ARABIC) ButtonLanguage.AR else ButtonLanguage.EN
}
