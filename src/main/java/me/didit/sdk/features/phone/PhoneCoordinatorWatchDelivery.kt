/*
 * Polls the delivery status every three seconds until the deadline, showing each reported failure
 * and stopping early once the status is final or the code-entry screen is hidden.
 */
package me.didit.sdk.features.phone

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import me.didit.sdk.core.network.ApiClient

internal suspend fun PhoneCoordinator.watchDelivery(deadline: Long, context: Context) {
    // The deadline is read on the elapsedRealtime clock, so elapsedRealtime() + 60_000 allows
    // about twenty polls.
    while (SystemClock.elapsedRealtime() < deadline) {
        delay(3_000)
        // Skip polling while a new code is being sent; stop once the OTP screen is gone.
        if (_isSendingCode.value) continue
        if (!_showOTPInput.value) return

        val sessionToken = ApiClient.sessionToken ?: continue
        val status =
            withContext(Dispatchers.IO) { watchDeliveryStatus(sessionToken, context) }.getOrNull()
                ?: continue

        status.failure?.let { showDeliveryFailure(it) }
        if (status.isFinal) return
    }
}
