/*
 * Adds a dashed rounded-rectangle outline behind a composable's content, converting each Dp
 * argument to pixels with the current density at draw time.
 */
package me.didit.sdk.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * With the defaults, a 1 dp stroke repeats a 6 dp dash and a 4 dp gap; at density 2 that is 12 px
 * on and 8 px off.
 */
fun Modifier.dashedBorder(
    color: Color,
    cornerRadius: Dp,
    strokeWidth: Dp = 1.dp,
    dashLength: Dp = 6.dp,
    gapLength: Dp = 4.dp
): Modifier = this.drawBehind {
    // The stroke is centered on the layout bounds, so half its width falls outside them; phase 0
    // starts the pattern on a dash.
    drawRoundRect(
        color = color,
        cornerRadius = CornerRadius(cornerRadius.toPx()),
        style = Stroke(
            width = strokeWidth.toPx(),
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(dashLength.toPx(), gapLength.toPx()),
                0f
            )
        )
    )
}
