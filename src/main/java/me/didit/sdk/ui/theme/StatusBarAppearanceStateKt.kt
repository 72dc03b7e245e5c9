@file:JvmName("StatusBarAppearanceStateKt")

package me.didit.sdk.ui.theme

import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.core.view.WindowCompat

/**
 * While [isActive] is true, registers a camera screen with [StatusBarAppearanceState]
 * so light system-bar icons are forced, and unregisters it when the effect leaves composition.
 */
@Composable
fun CameraSystemBarOverride(isActive: Boolean) {
    DisposableEffect(isActive) {
        if (isActive) StatusBarAppearanceState.cameraScreenAppeared()
        onDispose {
            // The isActive captured by this effect is used here, so a change from true to false
            // unregisters exactly the registration this effect made.
            if (isActive) StatusBarAppearanceState.cameraScreenDisappeared()
        }
    }
}

/**
 * Syncs status/navigation bar icon appearance to the current theme or camera override.
 */
@Composable
internal fun SyncSystemBarIconAppearance(window: Window) {
    val useLightIcons = StatusBarAppearanceState.forcesLightSystemBarIcons || ThemeManager.isDark
    SideEffect {
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // "Light appearance" means dark icons, so the flag is inverted; setting it true would draw
        // dark icons over a dark theme or camera screen.
        insetsController.isAppearanceLightStatusBars = !useLightIcons
        insetsController.isAppearanceLightNavigationBars = !useLightIcons
    }
}
