/*
 * Suspends the calling coroutine for 300 milliseconds, then runs onContinue.
 */
package me.didit.sdk.features.face.ui

import kotlinx.coroutines.delay

private suspend fun delayedContinue(onContinue: () -> Unit) {
  delay(300L)
  onContinue()
}
