package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Full-width 1dp hairline drawn in the theme's footer separator color.
 *
 * The line is widened by [overflow] on each side and centred by Compose,
 * so it extends past the horizontal edges of its parent.
 */
@Composable
public fun ButtonSeparator(overflow: Dp = DiditDimensions.spacingLG) {
    // Rounded to whole pixels so both overhangs match exactly; at density 2, a 16dp overflow gives
    // 32px per side.
    val px = with(LocalDensity.current) { overflow.roundToPx() }
    Box(
        Modifier
            .layout { measurable, constraints ->
                val widened = constraints.copy(
                    maxWidth = constraints.maxWidth + px * 2,
                )
                val placeable = measurable.measure(widened)
                layout(placeable.width, placeable.height) {
                    // Compose centers the over-wide layout within the constraints, so the widened
                    // line overhangs both parent edges by px; the reported width still includes
                    // both overhangs.
                    placeable.place(0, 0)
                }
            }
            .fillMaxWidth()
            .height(1.dp)
            .background(ThemeManager.footerSeparator),
    )
}
