package me.didit.sdk.features.bank

import android.util.Log
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import me.didit.sdk.core.utils.SdkLogger

/** Poll the bank verification status until [BankCoordinator.handle] reports the
 *  flow finished, the session is refused, or the coroutine is cancelled. */
internal suspend fun BankCoordinator.pollBankStatus(
    coordinator: BankCoordinator, token: String, id: String, onStillPending: (() -> Unit)? = null,
) {
    // A local copy is cleared after its first use, so the callback runs at most once per poll
    // loop.
    var pendingCallback = onStillPending
    while (currentCoroutineContext().isActive) {
        val result = coordinator.transport.status(token, id)
        // Re-checked after the request so a poll cancelled mid-call never acts on a late status.
        if (!currentCoroutineContext().isActive) return
        result.fold(
            onSuccess = { status ->
                if (coordinator.handle(status)) return
            },
            onFailure = { err ->
                // A refused session can't recover — stop polling and report the error.
                if (BankCoordinator.isRefusal(err)) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[BankCoordinator] Status poll refused: ${err.message}")
                    }
                    coordinator.forgetConnection()
                    coordinator.pollJob = null
                    coordinator.onError?.invoke()
                    return
                }
                if (SdkLogger.isEnabled) {
                    // Any other failure is only logged. The loop keeps polling at the same
                    // interval.
                    Log.d("DiditSDK", "[BankCoordinator] Status poll failed: ${err.message}")
                }
            },
        )
        // Notify once, on the first successful read that didn't finish the flow.
        if (result.isSuccess) {
            if (pendingCallback != null) {
                pendingCallback.invoke()
            }
            pendingCallback = null
        }
        // 2000 ms between checks, after both successful and failed reads.
        coordinator.sleep(2000L)
    }
}
