package me.didit.sdk.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * DiditTypography — a singleton that provides typography with optional
 * host-app font override.
 *
 * Font priority:
 * 1. `setFontFamily()` host override
 * 2. Brand font set via `setBrandFontFamily()`
 * 3. System default
 */
object DiditTypography {
    /**
     * A plain field rather than Compose state. Changing it does not by itself recompose text that
     * already read a style. It only takes effect the next time a style getter is read.
     */
    private var hostFontFamily: FontFamily? = null
    /**
     * Backed by snapshot state, so composables that read a style getter recompose when the brand
     * font changes.
     */
    private var whiteLabelFontFamily: FontFamily? by mutableStateOf(null)

    /**
     * Resolved on every read: the host font wins, then the brand font, then FontFamily.Default.
     */
    private val currentFontFamily: FontFamily
        get() = hostFontFamily ?: whiteLabelFontFamily ?: FontFamily.Default

    /**
     * Set a custom font family for all SDK typography.
     * Pass null to clear the host override.
     */
    fun setFontFamily(fontFamily: FontFamily?) {
        // Null behaves like resetFont(), so the brand font or the default then applies.
        hostFontFamily = fontFamily
    }

    /** Clear the host font override. */
    fun resetFont() {
        hostFontFamily = null
    }

    /**
     * Set the brand font. It applies below the host font set via
     * `setFontFamily()`.
     */
    fun setBrandFontFamily(fontFamily: FontFamily?) {
        whiteLabelFontFamily = fontFamily
    }

    val fontXS: TextUnit = 13.sp
    val fontSM: TextUnit = 15.sp
    val fontBase: TextUnit = 17.sp
    val fontMD: TextUnit = 19.sp
    val fontLG: TextUnit = 21.sp
    val fontXL: TextUnit = 23.sp
    val fontXXL: TextUnit = 27.sp
    val fontXXXL: TextUnit = 34.sp

    /**
     * These multiply the font size rather than setting absolute heights.
     */
    private const val lineHeightTight = 1.1f
    private const val lineHeightNormal = 1.22f
    private const val lineHeightRelaxed = 1.4f
    private const val lineHeightLoose = 1.5f

    private val letterSpacingTight = (-0.84).sp
    private val letterSpacingNormal = (-0.78).sp
    private val letterSpacingWide = 0.18.sp

    /**
     * Line height is fontSize.value times the multiplier, in sp. For example, 34 × 1.1 = 37.4sp
     * and 17 × 1.4 = 23.8sp. This assumes fontSize is given in sp.
     */
    private fun buildStyle(
        weight: FontWeight,
        fontSize: TextUnit,
        lineHeightMultiplier: Float,
        letterSpacing: TextUnit,
    ): TextStyle = TextStyle(
        fontSize = fontSize,
        fontWeight = weight,
        fontFamily = currentFontFamily,
        letterSpacing = letterSpacing,
        lineHeight = (fontSize.value * lineHeightMultiplier).sp,
    )

    // Large Title
    val largeTitle: TextStyle
        get() = buildStyle(FontWeight.SemiBold, fontXXXL, lineHeightTight, letterSpacingTight)

    // Title
    val title: TextStyle
        get() = buildStyle(FontWeight.SemiBold, fontXXL, lineHeightNormal, letterSpacingNormal)

    // Headline
    val headline: TextStyle
        get() = buildStyle(FontWeight.SemiBold, fontLG, lineHeightNormal, letterSpacingNormal)

    // Body
    val body: TextStyle
        get() = buildStyle(FontWeight.Normal, fontBase, lineHeightRelaxed, letterSpacingNormal)

    // Body Medium
    val bodyMedium: TextStyle
        get() = buildStyle(FontWeight.Medium, fontBase, lineHeightRelaxed, letterSpacingNormal)

    // Caption
    val caption: TextStyle
        get() = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)

    // Small Caption
    val smallCaption: TextStyle
        get() = buildStyle(FontWeight.Medium, fontXS, lineHeightRelaxed, letterSpacingNormal)

    // Button
    val button: TextStyle
        get() = buildStyle(FontWeight.Medium, fontSM, lineHeightNormal, letterSpacingNormal)

    // Step Label
    val stepLabel: TextStyle
        get() = buildStyle(FontWeight.Medium, fontXS, lineHeightNormal, letterSpacingWide)

    // Step Title
    val stepTitle: TextStyle
        get() = buildStyle(FontWeight.SemiBold, fontBase, lineHeightNormal, letterSpacingNormal)

    // Link
    val link: TextStyle
        get() = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
}
