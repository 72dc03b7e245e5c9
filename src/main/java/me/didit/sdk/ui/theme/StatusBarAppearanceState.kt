/*
 * Counts the camera screens shown right now in Compose state, so readers of
 * forcesLightSystemBarIcons recompose when the count changes. Each screen should call appeared and
 * disappeared once.
 */
package me.didit.sdk.ui.theme

import androidx.compose.runtime.mutableStateOf

internal object StatusBarAppearanceState {
    private val activeCameraScreensState = mutableStateOf(0)

    var activeCameraScreens: Int
        get() = activeCameraScreensState.value
        private set(value) {
            activeCameraScreensState.value = value
        }

    val forcesLightSystemBarIcons: Boolean
        get() = activeCameraScreens > 0

    fun cameraScreenAppeared() {
        activeCameraScreens += 1
    }

    fun cameraScreenDisappeared() {
        // The count is clamped at zero, so an extra disappeared call cannot make it negative.
        activeCameraScreens = (activeCameraScreens - 1).coerceAtLeast(0)
    }
}
