@file:JvmName("FlowFlagsKt")

package me.didit.sdk.ui.flow

import me.didit.sdk.ui.theme.ThemeManager

/**
 * Brand name for the verification flow, read from the theme at call time.
 * Prefers the theme's app name when it is not blank; falls back to "Didit".
 */
fun getFlowAppName(): String = ThemeManager.appName?.takeIf { it.isNotBlank() } ?: "Didit"

/** True when the theme provides a display logo URL (custom/white-label branding). */
fun isWhiteLabel(): Boolean = ThemeManager.displayLogoUrl != null
