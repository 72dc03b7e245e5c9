/*
 * Holds the thirteen colors that SDK surfaces draw with, and the companion provides two ready-made
 * instances. The light instance copies every slot from DiditColors, while the dark instance uses
 * fixed values. Because this is a data class, a variant can be derived with copy by changing only
 * some slots.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Resolved colors used by the SDK surfaces.
 */
data class Palette(
    val background: Color,
    val onBackground: Color,
    val primary: Color,
    val secondary: Color,
    val button1: Color,
    val button2: Color,
    val buttonText1: Color,
    val buttonText2: Color,
    val panel: Color,
    val panel10: Color,
    val onPanel1: Color,
    val onPanel2: Color,
    val pillText: Color,
) {
    companion object {
        val diditLight: Palette = Palette(
            background = DiditColors.background,
            onBackground = DiditColors.onBackground,
            primary = DiditColors.primary,
            secondary = DiditColors.secondary,
            button1 = DiditColors.button1,
            button2 = DiditColors.button2,
            buttonText1 = DiditColors.buttonText1,
            buttonText2 = DiditColors.buttonText2,
            panel = DiditColors.panel,
            panel10 = DiditColors.panel10,
            onPanel1 = DiditColors.onPanel1,
            onPanel2 = DiditColors.onPanel2,
            pillText = DiditColors.pillText,
        )

        /**
         * The values are 0xAARRGGBB with alpha FF, so every dark color is fully opaque.
         */
        val diditDark: Palette = Palette(
            background = Color(0xFF0B0B0F),
            onBackground = Color(0xFFFFFFFF),
            primary = Color(0xFFFFFFFF),
            secondary = Color(0xFF9DA1A1),
            button1 = Color(0xFF2667FF),
            button2 = Color(0xFF1A1A20),
            buttonText1 = Color(0xFFFFFFFF),
            buttonText2 = Color(0xFFFFFFFF),
            panel = Color(0xFF2667FF),
            panel10 = Color(0xFFF7F7F8),
            onPanel1 = Color(0xFF9DA1A1),
            onPanel2 = Color(0xFF1A1A20),
            pillText = Color(0xFFFFFFFF),
        )
    }
}
