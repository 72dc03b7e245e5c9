/*
 * After a fixed 3000 ms wait, sets the recorder capture flag; cancellation during the wait leaves
 * it untouched.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun enableRecorderAfterDelay(recorderAllowsCapture: MutableState<Boolean>) {
  delay(3000L)
  recorderAllowsCapture.value = true
}
