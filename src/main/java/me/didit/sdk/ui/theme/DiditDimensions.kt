package me.didit.sdk.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Didit's spacing, radius and size scale. */
object DiditDimensions {
    val spacingXXS: Dp = 2.dp
    val spacingXS: Dp = 4.dp
    val spacingSM: Dp = 8.dp
    val spacingMD: Dp = 12.dp
    val spacingLG: Dp = 16.dp
    val spacingXL: Dp = 24.dp
    val spacingXXL: Dp = 32.dp
    val spacingXXXL: Dp = 48.dp

    val radiusSmall: Dp = 8.dp
    val radiusMedium: Dp = 12.dp
    /** The default button radius; white-label configs override it in [ThemeManager.radiusButton]. */
    val radiusButton: Dp = 16.dp
    /** The default panel radius; white-label configs override it in [ThemeManager.radiusPanel]. */
    val radiusPanel: Dp = 24.dp
    /** Large enough to round any control into a pill or circle. */
    val radiusFull: Dp = 999.dp

    val iconSmall: Dp = 16.dp
    val iconMedium: Dp = 24.dp
    val iconLarge: Dp = 32.dp
    val iconHuge: Dp = 48.dp

    val buttonHeight: Dp = 52.dp
    val buttonHeightMax: Dp = 56.dp

    val logoHeightSmall: Dp = 24.dp
    val logoHeightLarge: Dp = 32.dp

    /** The vertical progress rail: a tall, thin bar. */
    val progressBarHeight: Dp = 120.dp
    val progressBarWidth: Dp = 4.dp
}

/** The size scale under the name some screens use. */
typealias DiditSizes = DiditDimensions
