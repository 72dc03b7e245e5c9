/*
 * Mirrors a count-down into the coordinator's countdown state and enables resend only when the
 * remaining count reaches zero.
 */
package me.didit.sdk.features.phone

import me.didit.sdk.features.contact.ContactErrors

internal suspend fun PhoneCoordinator.startCountdownTimer(fromSeconds: Int) {
    ContactErrors.countDown(fromSeconds) { remaining ->
        _countdown.value = remaining
        _canResend.value = remaining == 0
    }
}
