/*
 * Derives brand tints with stronger alpha in dark mode, and an ink colour that becomes white on
 * dark themes.
 */
package me.didit.sdk.features.bank.ui

import androidx.compose.ui.graphics.Color

import me.didit.sdk.ui.theme.ThemeManager

class BankPalette(brand: Color, dark: Boolean) {
    val tint10 = brand.copy(alpha = if (dark) 0.16f else 0.10f)
    val tint14 = brand.copy(alpha = if (dark) 0.22f else 0.14f)
    val ink = if (dark) Color.White else brand
    val separator = ThemeManager.footerSeparator
}
