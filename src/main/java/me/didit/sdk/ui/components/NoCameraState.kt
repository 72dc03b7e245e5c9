package me.didit.sdk.ui.components

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import me.didit.sdk.features.document.camera.CameraManager

/**
 * UI state for the no-camera fallback screen.
 *
 * @param isShown Initial visibility.
 */
class NoCameraState(isShown: Boolean) {
    /** Whether the no-camera screen is shown. */
    var isShown by mutableStateOf(isShown)

    /** Incremented on each retry. */
    var retries by mutableIntStateOf(0)
        private set

    /**
     * Counts a retry and re-checks camera availability; the screen stays shown while no camera is available.
     *
     * @param context Used to re-check camera availability.
     * @return Whether a camera is available now.
     */
    fun retry(context: Context): Boolean {
        // This is counted even when the camera is still unavailable, so every attempt is recorded.
        retries++
        isShown = CameraManager.isCameraUnavailable(context)
        // True means a camera was found and the fallback screen has just been hidden.
        return !isShown
    }
}
