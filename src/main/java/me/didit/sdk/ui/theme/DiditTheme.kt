package me.didit.sdk.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

/**
 * Wraps SDK content in a [MaterialTheme] whose colour scheme follows [ThemeManager], so Material
 * components pick up the current (possibly white-label) palette.
 */
@Composable
fun DiditTheme(content: @Composable () -> Unit) {
    val base = if (ThemeManager.isDark) darkColorScheme() else lightColorScheme()
    val scheme = base.copy(
        primary = ThemeManager.button1,
        onPrimary = ThemeManager.buttonText1,
        secondary = ThemeManager.secondary,
        background = ThemeManager.background,
        onBackground = ThemeManager.onBackground,
        surface = ThemeManager.background,
        onSurface = ThemeManager.primary,
        onSurfaceVariant = ThemeManager.secondary,
        outline = ThemeManager.line,
        error = DiditColors.error,
    )
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Access to the theme's colour roles, as in `DiditTheme.colors.link`. */
object DiditTheme {
    val colors: Colors get() = Colors
}

/** Semantic colour roles, read from [ThemeManager] at each access. */
object Colors {
    val textPrimary: Color get() = ThemeManager.textPrimary
    val textMuted: Color get() = ThemeManager.secondary
    val link: Color get() = ThemeManager.accentText
    val success: Color get() = DiditColors.success
    val error: Color get() = DiditColors.error
}

/** Named gaps on the [DiditDimensions] scale. */
object Spacing {
    val micro: Dp get() = DiditDimensions.spacingXXS
    val comfortable: Dp get() = DiditDimensions.spacingMD
}

/** Semantic text styles on the [DiditTypography] ladder. */
object Typography {
    val bodyStrong: TextStyle get() = DiditTypography.bodyMedium
    val label: TextStyle get() = DiditTypography.caption
}
