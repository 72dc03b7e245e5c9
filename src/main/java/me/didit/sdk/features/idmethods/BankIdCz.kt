package me.didit.sdk.features.idmethods

import me.didit.sdk.core.localization.SupportedLanguage

/**
 * BankID Czechia presentation rules. A Czech session renders the
 * "verify" logo variant (~6.06:1); every other session renders the
 * standard logo (~2.63:1).
 */
object BankIdCz {

    /** Backend `provider_id` for this wallet. */
    const val WALLET_ID = "bankid_cz"

    /** True when this offered wallet is the BankID-CZ one. */
    fun isWallet(providerId: String): Boolean = providerId == WALLET_ID

    /** Which Bank iD logo variant the wallet presents, with its aspect ratio. */
    enum class Purpose(val aspectRatio: Float) {
        /**
         * Width over height; at LOGO_HEIGHT_DP (56) this is 147 dp wide.
         */
        LOGO(2.625f),
        /**
         * At 56 dp tall this is 339.5 dp wide, still under MAX_WIDTH_DP.
         */
        VERIFY_CS(6.0625f),
    }

    fun purpose(language: SupportedLanguage): Purpose =
        if (language == SupportedLanguage.CZECH) Purpose.VERIFY_CS else Purpose.LOGO

    const val MAX_WIDTH_DP = 420
    const val LOGO_HEIGHT_DP = 56
}
