package me.didit.sdk.models.session

import me.didit.sdk.features.idmethods.DigitalCredentials

/**
 * Fully parsed wallet method configuration.
 *
 * Built by [from], which also filters out providers whose id is not offered
 * by [DigitalCredentials].
 */
data class WalletMethodConfig(
    val enabled: Boolean,
    val fallbackToDocument: Boolean,
    val providers: List<WalletProvider>,
) {
    companion object {
        val DISABLED = WalletMethodConfig(
            enabled = false,
            fallbackToDocument = false,
            providers = emptyList(),
        )

        fun from(raw: WalletMethodConfigRaw?): WalletMethodConfig {
            // A missing config returns the shared DISABLED instance.
            if (raw == null) return DISABLED

            // Absent flags count as false, never as enabled.
            val enabled = raw.enabled == true
            val fallback = raw.fallbackToDocument == true

            // Keeps raw order; a missing list or no offered ids yields an empty list.
            val providers = raw.providers
                ?.map { WalletProvider.from(it) }
                ?.filter { DigitalCredentials.isOffered(it.id) }
                .orEmpty()

            return WalletMethodConfig(enabled, fallback, providers)
        }
    }
}
