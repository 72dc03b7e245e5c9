/*
 * Opens the wallet-ownership flow that a transaction evaluation requires and, once the flow
 * closes, fetches the transaction again to report the outcome. `launch` first gathers the
 * application context, the action's token and a launcher. If any of them is missing, it reports a
 * failure to `onActionComplete` at once. Otherwise the launcher's close callback starts a
 * coroutine on the shared scope, which calls `TransactionApi.fetch`.
 */
package me.didit.sdk.transactions

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.core.wallet.WalletOwnershipLauncherLoader

/** Launches the wallet-ownership action a transaction result requires. */
internal object TransactionActionLauncher {
    /**
     * `SupervisorJob` keeps one failed launch from cancelling the scope for later calls, and
     * `Dispatchers.Main` makes `onActionComplete` run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Opens the Wallet Ownership flow with the action's token. When it closes, the transaction is
     * fetched again and handed to [DiditTransactionOptions.onActionComplete].
     */
    fun launch(
        result: DiditTransactionResult,
        transactionToken: String,
        baseUrl: String,
        options: DiditTransactionOptions,
    ) {
        val context = DiditSdk.applicationContext
        val widgetToken = result.actionRequired?.token
        val launcher = WalletOwnershipLauncherLoader.create()
        if (context == null || widgetToken == null || launcher == null) {
            // The branches follow the order of the checks, so only the first missing input is
            // named: with no context and no token, the reason is "call initialize() first".
            val reason = when {
                context == null -> "call initialize() first"
                widgetToken == null -> "the action carries no token"
                else -> "the wallet module is missing"
            }
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[TransactionActionLauncher] Action not launched: $reason")
            options.onActionComplete?.invoke(Result.failure(IllegalStateException("Action not launched: $reason")))
            return
        }
        launcher.present(context, widgetToken, baseUrl) {
            // With no callback there is nobody to report to, so the fetch is skipped entirely.
            val onActionComplete = options.onActionComplete ?: return@present
            scope.launch {
                onActionComplete(
                    runCatching {
                        // `runCatching` turns a missing id or a thrown `ApiException` into a
                        // `Result.failure` for the callback.
                        val id = checkNotNull(result.transactionId) { "The transaction has no id" }
                        TransactionApi.fetch(baseUrl, transactionToken, id)
                    }
                )
            }
        }
    }
}
