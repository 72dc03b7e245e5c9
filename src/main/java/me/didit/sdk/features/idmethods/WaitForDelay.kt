/*
 * Suspends the caller for the given milliseconds without blocking the thread.
 */
package me.didit.sdk.features.idmethods

import kotlinx.coroutines.delay

internal suspend fun waitForDelay(millis: Long) {
    delay(millis)
}
