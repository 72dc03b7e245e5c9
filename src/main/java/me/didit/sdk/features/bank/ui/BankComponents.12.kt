package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.ui.theme.boardFontFamily

/** Centered loading spinner shown inside bank lists. */
@Composable
internal fun BankListSpinner() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = ThemeManager.button1,
            strokeWidth = 2.5.dp,
        )
    }
}

/**
 * Rows use a radius 18/16 of the theme button radius, so a 16dp button radius gives 18dp rows and
 * the two stay proportional when the theme changes.
 */
@Composable
private fun rowRadius(): androidx.compose.ui.unit.Dp = ThemeManager.radiusButton * (18f / 16f)

/** Body text style; uses the board font when the typography body has the default family. */
internal fun boardText(
    size: TextUnit,
    lineHeight: TextUnit,
    letterSpacing: TextUnit,
    weight: FontWeight = FontWeight.Normal,
): TextStyle = DiditTypography.body.copy(
    fontSize = size,
    fontWeight = weight,
    fontFamily = DiditTypography.body.fontFamily.takeUnless { it == FontFamily.Default } ?: boardFontFamily,
    letterSpacing = FlowType.tracking(letterSpacing),
    lineHeight = lineHeight,
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

private fun titleStyle(): TextStyle = FlowType.title

private fun descriptionStyle(): TextStyle = FlowType.lede

private fun rowTitleStyle(): TextStyle = boardText(
    size = 14.875.sp,
    lineHeight = 21.25.sp,
    letterSpacing = (-0.5).sp,
    weight = FontWeight.Medium,
)

/**
 * Line height is 1.5 times the size: 13sp gives 19.5sp.
 */
private fun noteStyle(): TextStyle = boardText(13.sp, 19.5.sp, (-0.5).sp, FontWeight.Medium)

/**
 * Line height is 4/3 of the size: 12.75sp gives 17sp.
 */
private fun smallStyle(weight: FontWeight, letterSpacing: TextUnit = 0.sp): TextStyle =
    boardText(12.75.sp, 17.sp, letterSpacing, weight)

@Composable
fun bankPalette(): BankPalette {
    return BankPalette(
        ThemeManager.button1,
        ThemeManager.background.luminance() < 0.5f,
    )
}
