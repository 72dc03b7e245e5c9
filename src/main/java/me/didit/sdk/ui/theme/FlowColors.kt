package me.didit.sdk.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Color tokens for the guided-flow canvas.
 *
 * Two constant sets (light / dark). [current] resolves the set to use from
 * [ThemeManager], overlaying brand colors when a palette is active.
 */
data class FlowColors(
    // Canvas + surfaces (levels 0..3)
    val ground: Color,
    val surface: Color,
    val surface2: Color,
    val surface3: Color,
    // Hairlines
    val line: Color,
    val lineStrong: Color,
    val fieldLine: Color,
    // Type
    val heading: Color,
    val text: Color,
    val textSubtle: Color,
    val textFaint: Color,
    // Accent: text/stroke + fill + contrast ink on the fill
    val accent: Color,
    val accentSoft: Color,
    val accentFill: Color,
    val onAccent: Color,
    // Hero plate
    val plate: Color,
    val plateLine: Color,
    // Chip tint
    val chip: Color,
    // Always-inverse elements
    val inverse: Color,
    val onInverse: Color,
    val scrim: Color,
    // Verdicts (status only)
    val success: Color,
    val successBg: Color,
    val danger: Color,
    val dangerBg: Color,
    // "Needs review" verdict
    val review: Color,
    val reviewBg: Color,
    // Info notice
    val info: Color,
    val infoBg: Color,
    // Neutral chip
    val neutral: Color,
    val neutralBg: Color,
    // Warning notice
    val warningBg: Color,
    val warningLine: Color,
    val isDark: Boolean,
) {
    /**
     * Red used for error text; a lighter shade in dark mode, a deeper one in
     * light mode, switched by [isDark].
     */
    val dangerText: Color get() = Color(if (isDark) 0xFFFF6961 else 0xFFC4281C)

    /** Fill of neutral tags: the level-3 surface. */
    val backgroundMedium: Color get() = surface3

    /** Ink on [backgroundMedium]: the body text colour. */
    val foreground: Color get() = text

    /**
     * current rebuilds its result on every read, so two reads can differ if ThemeManager changes
     * in between.
     */
    companion object {
        // Colors are ARGB with alpha in the top byte; chip has alpha 0x14 = 20/255, about 8%.
        val light = FlowColors(
            ground = Color(0xFFFFFFFF),
            surface = Color(0xFFFFFFFF),
            surface2 = Color(0xFFF8F8F8),
            surface3 = Color(0xFFF2F2F2),
            line = Color(0xFFEDEDED),
            lineStrong = Color(0xFFE1E1E1),
            fieldLine = Color(0xFFE5E5EA),
            heading = Color(0xFF1A1A1A),
            text = Color(0xFF333333),
            textSubtle = Color(0xFF6B6B6B),
            textFaint = Color(0xFF757575),
            accent = Color(0xFF2567FF),
            accentSoft = Color(0xFFEAF1FF),
            accentFill = Color(0xFF2567FF),
            onAccent = Color(0xFFFFFFFF),
            plate = Color(0xFFF4F7FF),
            plateLine = Color(0xFFE2E8F8),
            chip = Color(0x14787880),
            inverse = Color(0xFF1A1A1A),
            onInverse = Color(0xFFFEFEFE),
            scrim = Color(0x29282828),
            success = Color(0xFF1B7A3A),
            successBg = Color(0xFFE7F7EC),
            danger = Color(0xFFFF3B30),
            dangerBg = Color(0xFFFFEBE9),
            review = Color(0xFF9A5200),
            reviewBg = Color(0xFFFFF1DE),
            info = Color(0xFF1B4FE0),
            infoBg = Color(0xFFEAF1FF),
            neutral = Color(0xFF636366),
            neutralBg = Color(0xFFF2F2F7),
            warningBg = Color(0xFFFFF1DE),
            warningLine = Color(0xFFFFE2BF),
            isDark = false,
        )

        // Several backgrounds are translucent (for example successBg has alpha 0x24 = 36/255,
        // about 14%), so they tint whatever surface sits beneath them.
        val dark = FlowColors(
            ground = Color(0xFF0B0B0D),
            surface = Color(0xFF151517),
            surface2 = Color(0xFF1C1C1F),
            surface3 = Color(0xFF232327),
            line = Color(0xFF2A2A2E),
            lineStrong = Color(0xFF34343A),
            fieldLine = Color(0xFF34343A),
            heading = Color(0xFFF5F5F7),
            text = Color(0xFFE8E8EA),
            textSubtle = Color(0xFF9A9AA2),
            textFaint = Color(0xFF85858D),
            accent = Color(0xFF4D8BFF),
            accentSoft = Color(0x244D8BFF),
            accentFill = Color(0xFF2567FF),
            onAccent = Color(0xFFFFFFFF),
            plate = Color(0xFF0F1420),
            plateLine = Color(0xFF232A3A),
            chip = Color(0x0FFFFFFF),
            inverse = Color(0xFFF5F5F7),
            onInverse = Color(0xFF111113),
            scrim = Color(0x8C000000),
            success = Color(0xFF5BD68F),
            successBg = Color(0x2441D97F),
            danger = Color(0xFFFF453A),
            dangerBg = Color(0x29FF453A),
            review = Color(0xFFFFB35C),
            reviewBg = Color(0x24FF7426),
            info = Color(0xFF8DB4FF),
            infoBg = Color(0x294D8BFF),
            neutral = Color(0xFFA6A6AE),
            neutralBg = Color(0x12FFFFFF),
            warningBg = Color(0x24FF7426),
            warningLine = Color(0x3DFF7426),
            isDark = true,
        )

        /**
         * Overlays a brand [palette] on the dark or light base: ground, heading,
         * text and the accent tokens. The soft accent is the palette's button
         * color at low alpha.
         */
        fun branded(palette: Palette, dark: Boolean, accent: Color): FlowColors {
            // Only the seven tokens below are overridden; plate, chip, the verdict colors and the
            // rest keep the base set's values.
            val base = if (dark) Companion.dark else light
            // copy returns a new instance, so light and dark themselves never change.
            return base.copy(
                ground = palette.background,
                heading = palette.primary,
                text = palette.onBackground,
                accent = accent,
                accentSoft = palette.button1.copy(alpha = if (dark) 0.14f else 0.10f),
                accentFill = palette.button1,
                onAccent = palette.buttonText1,
            )
        }

        /**
         * The palette resolved right now, built fresh on each read:
         *
         *  1. Branded: [branded] over [ThemeManager.palette].
         *  2. Customized: the branded set, with the base set's `text` and
         *     [ThemeManager.onPanel1] as `textSubtle`.
         *  3. Otherwise the light or dark set, per [ThemeManager.deviceDark].
         */
        val current: FlowColors
            get() = if (ThemeManager.isBranded) {
                // The accent comes from shellAccent, while accentFill and onAccent come from the
                // palette, so the accent text can differ from the filled button color.
                branded(ThemeManager.palette, ThemeManager.isDark, ThemeManager.shellAccent)
            } else if (ThemeManager.isCustomized) {
                // Customized keeps the branded ground, heading and accent tokens, but `text` goes
                // back to the base set's value and `textSubtle` comes from onPanel1. The base here
                // follows ThemeManager.isDark, not deviceDark.
                branded(ThemeManager.palette, ThemeManager.isDark, ThemeManager.shellAccent).copy(
                    text = (if (ThemeManager.isDark) dark else light).text,
                    textSubtle = ThemeManager.onPanel1,
                )
            } else {
                // Only this unbranded, uncustomized path reads deviceDark; the other two branches
                // pick light or dark from ThemeManager.isDark.
                if (ThemeManager.deviceDark) dark else light
            }
    }
}
