package me.didit.sdk.core.wallet

import android.util.Log
import me.didit.sdk.core.utils.SdkLogger

/** Core-side loader for the optional wallet module. */
object WalletOwnershipLauncherLoader {
    /**
     * Looked up by name so core has no compile-time dependency on the wallet module. If the class
     * is renamed or missing, [create] returns null.
     */
    private const val LAUNCHER_CLASS: String =
        "me.didit.sdk.features.wallet.DefaultWalletOwnershipLauncher"

    // Loaded once, so the instance configured by enableWalletConnect is the one that presents.
    private val launcher: WalletOwnershipLauncher? by lazy { load() }

    /** The wallet module's launcher, or null when the module is absent or fails to load. */
    fun create(): WalletOwnershipLauncher? = launcher

    private fun load(): WalletOwnershipLauncher? {
        return try {
            val ctor = Class.forName(LAUNCHER_CLASS).getDeclaredConstructor().apply { isAccessible = true }
            ctor.newInstance() as? WalletOwnershipLauncher
        } catch (e: ClassNotFoundException) {
            if (SdkLogger.isEnabled) Log.w("DiditSDK", "[WalletOwnershipLauncherLoader] Wallet module is not present")
            null
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[WalletOwnershipLauncherLoader] Failed to load wallet module: ${e.message}")
            null
        }
    }
}
