/*
 * Defines the text styles used across the flow, and rebuilds each one on every read through style
 * or overline so it reflects the current typography and language. The font family prefers the one
 * set on DiditTypography.body and falls back to the bundled fonts when that is null or
 * FontFamily.Default. Letter spacing and the overline font depend on whether the configured
 * language, or the device language when no configuration exists, uses plain type.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.localization.SupportedLanguage

/**
 * Didit Verification Flow type ladder.
 */
internal object FlowType {
    val title: TextStyle get() = style(26.sp, 32.sp, FontWeight.Medium, (-0.5f).sp)
    val titleSmall: TextStyle get() = style(22.sp, 28.sp, FontWeight.Medium, (-0.3f).sp)
    val lede: TextStyle get() = style(16.sp, 24.sp)
    val rowTitle: TextStyle get() = style(15.sp, 20.sp, FontWeight.Medium)
    val rowText: TextStyle get() = style(13.sp, 18.sp)
    val sheetText: TextStyle get() = style(14.sp, 20.sp)
    val input: TextStyle get() = style(15.sp, 20.sp)
    val small: TextStyle get() = style(13.sp, 19.sp)
    val body: TextStyle get() = style(15.sp, 22.sp)
    val body2: TextStyle get() = style(14.sp, 20.sp)
    val check: TextStyle get() = style(15.sp, 20.sp)
    val legal: TextStyle get() = style(12.sp, 17.sp)
    val caption: TextStyle get() = style(12.sp, 16.sp)
    /**
     * label and progress both come from overline and differ only in tracking: a fixed 0.80.sp
     * versus 0.055.em, which is relative to the 11.sp size, about 0.6sp.
     */
    val label: TextStyle get() = overline(0.80.sp)
    val brand: TextStyle get() = style(15.sp, 20.sp, FontWeight.Medium)
    val button: TextStyle get() = style(16.sp, 24.sp, book, (-0.06f).sp)
    val quiet: TextStyle get() = style(14.sp, 20.sp, book, (-0.06f).sp)
    val pill: TextStyle get() = style(13.sp, 18.sp, book)
    val reference: TextStyle get() = TextStyle(
        fontSize = 12.sp,
        fontFamily = monoFamily,
        lineHeight = 16.sp,
        lineHeightStyle = cssLines,
    )
    /**
     * Keeps reference's mono 12.sp setup but sets the line height equal to the font size, 12.sp,
     * so numbers sit in a tight single line.
     */
    val number: TextStyle get() = reference.copy(fontWeight = FontWeight.Medium, lineHeight = 12.sp)
    val sheetTitle: TextStyle get() = style(18.sp, 24.sp, FontWeight.Medium)
    val chip: TextStyle get() = style(13.sp, 18.sp, FontWeight.Medium)
    val cameraChip: TextStyle get() = style(12.sp, 16.sp, FontWeight.Medium)
    val toast: TextStyle get() = style(14.sp, 20.sp)
    val progress: TextStyle get() = overline(0.055.em)

    val book: FontWeight = FontWeight(450)
    /**
     * Centers text in its line box and keeps the extra leading above the first line and below the
     * last line instead of trimming it.
     */
    private val cssLines = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None)

    /**
     * Example: if body's family is null or FontFamily.Default, the result is DiditGroteskFamily,
     * and any other family is returned as it is.
     */
    private val family: FontFamily
        get() = DiditTypography.body.fontFamily
            ?.takeUnless { it == FontFamily.Default }
            ?: DiditGroteskFamily

    private fun style(
        size: TextUnit,
        lineHeight: TextUnit,
        weight: FontWeight = FontWeight.Normal,
        spacing: TextUnit = 0.sp,
    ): TextStyle = TextStyle(
        fontSize = size,
        fontWeight = weight,
        fontFamily = family,
        letterSpacing = tracking(spacing),
        lineHeight = lineHeight,
        lineHeightStyle = cssLines,
    )

    /**
     * In plain-type languages the overline switches from mono to the body family, and through
     * tracking it also drops its letter spacing.
     */
    private fun overline(spacing: TextUnit): TextStyle = TextStyle(
        fontSize = 11.sp,
        fontFamily = if (usesPlainType) family else monoFamily,
        letterSpacing = tracking(spacing),
        lineHeight = 14.sp,
        lineHeightStyle = cssLines,
    )

    /** Languages that use plain type get no extra letter spacing. */
    fun tracking(spacing: TextUnit): TextUnit = if (usesPlainType) 0.sp else spacing

    /**
     * Uses the same override as family, so a custom body family also replaces mono in overline and
     * reference styles.
     */
    private val monoFamily: FontFamily
        get() = DiditTypography.body.fontFamily
            ?.takeUnless { it == FontFamily.Default }
            ?: DiditGroteskMonoFamily

    /**
     * Read again on each call, so a language set on DiditSdk after startup takes effect on the
     * next style read.
     */
    private val usesPlainType: Boolean
        get() = (DiditSdk.configuration?.languageLocale ?: SupportedLanguage.fromDeviceLocale())
            .usesPlainType
}
