/*
 * Every two seconds, sends a poll or cancel action for the in-app wallet until the wallet clears,
 * finishes, the handler asks to stop, or the coroutine is cancelled.
 */
package me.didit.sdk.features.idmethods

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun IdMethodsCoordinator.startActions(
    immediately: Boolean,
    sessionToken: String,
    verificationId: String,
) {
    if (!currentCoroutineContext().isActive) return
    if (!immediately) {
        delay(2000L)
    }
    while (true) {
        val current = _inAppWallet.value ?: break
        if (current.isFinished) break
        // The flag stops wallet actions from overlapping and is cleared after each call returns.
        if (!actionInFlight) {
            actionInFlight = true
            val action = if (current.isCancelling) {
                WalletAction.CANCEL
            } else {
                WalletAction.POLL
            }
            val result = transport.walletAction(sessionToken, verificationId, action)
            actionInFlight = false
            // State is read again after the suspending call, because it may have changed or been
            // cleared.
            val latest = _inAppWallet.value ?: break
            // A failed call marks the wallet failed, but polling continues.
            if (result.exceptionOrNull() != null) {
                _inAppWallet.value = latest.copy(failed = true)
            } else if (handleWalletAction(result.getOrThrow(), latest)) {
                break
            }
        }
        if (!currentCoroutineContext().isActive) break
        delay(2000L)
    }
}
