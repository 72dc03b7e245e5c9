package me.didit.sdk.features.bank.ui

import androidx.compose.ui.graphics.Color
import me.didit.sdk.ui.theme.ThemeManager

/** Text colours of the bank result rows, following the theme. */
internal object RailColors {
    val primary: Color get() = ThemeManager.primary
}
