/*
 * Holds the SDK's default palette as fixed, fully opaque ARGB constants, grouped into background
 * and text colors, button colors, panel colors, and grays with status colors.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.graphics.Color

/** Didit's default palette. */
object DiditColors {
    val background = Color(0xFFFEFEFE)

    val onBackground = Color(0xFF191919)
    val primary = Color(0xFF1A1A1A)
    val secondary = Color(0xFF9DA1A1)

    val button1 = Color(0xFF2667FF)
    val button2 = Color(0xFFF8F8F8)
    val buttonText1 = Color(0xFFFFFFFF)
    val buttonText2 = Color(0xFF1A1A1A)

    /**
     * panel has the same value as button1 but is a separate constant, so changing one leaves the
     * other as it is.
     */
    val panel = Color(0xFF2667FF)
    val panel10 = Color(0xFF191919)
    val onPanel1 = Color(0xFF6E6E73)
    val onPanel2 = Color(0xFFF8F8F8)
    val pillText = Color(0xFF111827)

    val gray200 = Color(0xFFE5E7EB)
    val gray400 = Color(0xFF9CA3AF)
    val gray500 = Color(0xFF6B7280)
    val success = Color(0xFF41D97F)
    val error = Color(0xFFFF4141)
    val warning = Color(0xFFFF7426)
}
