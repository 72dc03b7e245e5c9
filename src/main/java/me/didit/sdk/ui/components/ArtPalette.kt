package me.didit.sdk.ui.components

import androidx.compose.ui.graphics.Color
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The artwork palette derived from the current theme. [current] reads [ThemeManager]
 * on every call, so the artwork picks up branding and light/dark changes.
 */
internal data class ArtPalette private constructor(
    val primary: Color,
    val dark: Boolean,
    val background: Color,
) {
    /** Paper card behind the artwork — white in light, near-black in dark. */
    val paper: Color = if (dark) Color(0xFF202020) else Color.White

    /** Panel fill. */
    val surface: Color = if (dark) Color(0xFF2A2A34) else Color(0xFFF3F4F6)

    /** A second panel tone next to [surface]. */
    val surface2: Color = if (dark) Color(0xFF3B3B47) else Color(0xFFE3E5EA)

    /** Dividers and panel borders. */
    val line: Color = if (dark) Color(0xFF464652) else Color(0xFFD9DCE2)

    /** Sketch strokes and dashed outlines — translucent near-black in light, translucent white in dark. */
    val ink: Color = (if (dark) Color.White else INK).copy(alpha = if (dark) 0.32f else 0.24f)

    /** The faint halo wash of [primary]. */
    val primary22: Color = primary.copy(alpha = if (dark) 0.32f else 0.22f)

    /** Card shadow. */
    val shadow: Color = if (dark) Color.Black.copy(alpha = 0.45f) else INK.copy(alpha = 0.06f)

    /** The faint background halo wash of [tone]; slightly stronger when [tone] is [primary]. */
    fun halo(tone: Color): Color {
        // Plain color equality, so a status tone that exactly matches the brand color also gets
        // the stronger primary alpha.
        val isPrimary = tone == primary
        // Alphas are 0.20 for primary and 0.13 for other tones in dark, and 0.11 and 0.10 in
        // light.
        return tone.copy(alpha = if (dark) { if (isPrimary) 0.20f else 0.13f } else { if (isPrimary) 0.11f else 0.10f })
    }

    /**
     * Each call builds a fresh palette. Equality compares only primary, dark and background, which
     * is enough because every other color is derived from them.
     */
    companion object {
        /** The palette for the current theme state. */
        fun current(): ArtPalette = ArtPalette(
            primary = ThemeManager.button1,
            dark = ThemeManager.isDark,
            background = ThemeManager.background,
        )
    }
}
