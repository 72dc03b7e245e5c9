package me.didit.sdk.core.wallet

import android.app.Application
import android.content.Context

/**
 * Contract implemented by the optional wallet module. [WalletOwnershipLauncherLoader] creates
 * the implementation reflectively, so it needs a no-arg constructor.
 */
interface WalletOwnershipLauncher {
    /** Sets up WalletConnect for the app with the WalletConnect [projectId]. */
    fun configure(application: Application, projectId: String)

    /**
     * Opens the Wallet Ownership flow for [widgetToken] against [baseUrl]; [onComplete] gets
     * whether the wallet was verified when the flow closes.
     */
    fun present(context: Context, widgetToken: String, baseUrl: String, onComplete: (Boolean) -> Unit)
}
