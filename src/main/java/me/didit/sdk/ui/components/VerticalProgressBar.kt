/*
 * Draws a vertical rounded bar on a Canvas: a full-height track, then a gradient fill that grows
 * down from the top in proportion to progress. railColors supplies the track and fill-end colours,
 * and mix produces the opaque blends used for branded dark themes.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt

import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun VerticalProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = DiditDimensions.progressBarHeight,
    width: Dp = DiditDimensions.progressBarWidth,
) {
    val colors = currentRailColors()
    val track = colors.track
    val fillTop = ThemeManager.button1
    val fillBottom = colors.fillEnd

    Canvas(modifier = modifier.width(width).height(height)) {
        // Half the width as radius gives pill-shaped ends, e.g. 3 px corners on a 6 px bar.
        val cornerRadius = CornerRadius(this.size.width / 2f)
        drawRoundRect(color = track, size = Size(this.size.width, this.size.height), cornerRadius = cornerRadius)
        // Zero or negative progress draws only the track; above 1 is clamped to full height, e.g.
        // 0.25 on 200 px fills 50 px.
        if (progress > 0f) {
            val fillHeight = this.size.height * progress.coerceIn(0f, 1f)
            // The gradient ends at the fill's bottom, so fillEnd is always reached whatever the
            // progress.
            drawRoundRect(
                brush = Brush.verticalGradient(colors = listOf(fillTop, fillBottom), startY = 0f, endY = fillHeight),
                topLeft = Offset.Zero,
                size = Size(this.size.width, fillHeight),
                cornerRadius = cornerRadius,
            )
        }
    }
}

/**
 * Rail track + fill palette:
 *  - not branded-dark: translucent `surface1` track, translucent `button1` fill end.
 *  - branded-dark: `button1` blended over `background`, with the track a light tint of that
 *    blend and the fill end mixed between track and blend.
 */
internal fun railColors(
    surface1: Color,
    button1: Color,
    background: Color,
    brandedDark: Boolean,
): RailColors {
    if (!brandedDark) {
        return RailColors(
            track = surface1.copy(alpha = 0.1f),
            fillEnd = button1.copy(alpha = 0.3f),
        )
    }
    // Flattens button1's alpha into an opaque colour, e.g. alpha 0.5 gives the midpoint over
    // background.
    val solid = mix(background, button1, button1.alpha.toDouble())
    val track = mix(background, solid, 0.2)
    return RailColors(
        track = track,
        fillEnd = mix(track, solid, 0.3),
    )
}

/**
 * Branded-dark blending applies only when the theme is both branded and dark.
 */
internal fun currentRailColors(): RailColors = railColors(
    surface1 = ThemeManager.surface1,
    button1 = ThemeManager.button1,
    background = ThemeManager.background,
    brandedDark = ThemeManager.isBranded && ThemeManager.isDark,
)

/** Linear blend of [base] towards [over] by [amount] on 0..255 RGB channels; result is opaque. */
private fun mix(base: Color, over: Color, amount: Double): Color {
    fun channel(c1: Float, c2: Float): Int {
        // Example: base 0.0, over 1.0, amount 0.3 gives 76.5, rounded to 77.
        val a = (c1 * 255f).roundToInt()
        val b = (c2 * 255f).roundToInt()
        return ((b - a) * amount + a).roundToInt()
    }
    return Color(
        red = channel(base.red, over.red),
        green = channel(base.green, over.green),
        blue = channel(base.blue, over.blue),
    )
}
