/*
 * Restarts a camera preview that shows no first frame in time, using the caller's callbacks, and
 * reports how it ended. One effect waits for the first frame and then loops: it tears the preview
 * down and restarts it, counting attempts per previewKey. A second effect reports once when frames
 * arrive after any restart. A new sessionKey or re-arm starts the loop again but keeps the count.
 */
package me.didit.sdk.features.document.camera

import android.util.Log

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import kotlinx.coroutines.delay

import me.didit.sdk.core.utils.SdkLogger

const val CAMERA_INIT_TIMEOUT_MS = 3000L
const val CAMERA_RESTART_DELAY_MS = 300L
const val MAX_CAMERA_RECOVERY_ATTEMPTS = 3

@Composable
fun CameraStallRecovery(
    isArmed: Boolean,
    isFirstFrameReceived: State<Boolean>,
    sessionKey: Any?,
    previewKey: Any?,
    logTag: String,
    onTearDownPreview: () -> Unit,
    onRestartPreview: () -> Unit,
    onStallUnrecovered: (attempt: Int) -> Unit,
    onRecoveredAfterStall: (attempts: Int) -> Unit,
) {
    // Kept per previewKey, so only a new previewKey resets the count to zero.
    val attempts = remember(previewKey) { mutableIntStateOf(0) }
    val hasReportedRecovery = remember(previewKey) { mutableStateOf(false) }

    // Restarts the preview while no first frame arrives in time, up to the attempt limit.
    LaunchedEffect(isArmed, sessionKey, previewKey) {
        if (!isArmed) return@LaunchedEffect
        // Once the limit has been reached for this previewKey, later relaunches do nothing until
        // previewKey changes.
        if (attempts.intValue >= MAX_CAMERA_RECOVERY_ATTEMPTS) return@LaunchedEffect
        delay(CAMERA_INIT_TIMEOUT_MS)
        while (!isFirstFrameReceived.value) {
            attempts.intValue += 1
            if (SdkLogger.isEnabled) {
                Log.w(
                    "DiditSDK",
                    "[$logTag] Camera stuck - attempting recovery (${attempts.intValue}/$MAX_CAMERA_RECOVERY_ATTEMPTS)",
                )
            }
            // With the limit of 3, the third attempt reports the stall but still tears down and
            // restarts the preview once more before the check below ends the loop.
            if (attempts.intValue == MAX_CAMERA_RECOVERY_ATTEMPTS) {
                onStallUnrecovered(attempts.intValue)
            }
            onTearDownPreview()
            delay(CAMERA_RESTART_DELAY_MS)
            onRestartPreview()
            if (attempts.intValue >= MAX_CAMERA_RECOVERY_ATTEMPTS) return@LaunchedEffect
            delay(CAMERA_INIT_TIMEOUT_MS)
        }
    }

    // Runs again whenever the frame flag flips. An attempts value of 0 means frames came without
    // any restart, so nothing is reported.
    LaunchedEffect(isFirstFrameReceived.value, previewKey) {
        if (isFirstFrameReceived.value &&
            attempts.intValue != 0 &&
            !hasReportedRecovery.value
        ) {
            hasReportedRecovery.value = true
            onRecoveredAfterStall(attempts.intValue)
        }
    }
}
