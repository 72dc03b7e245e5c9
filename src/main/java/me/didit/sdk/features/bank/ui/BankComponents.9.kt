package me.didit.sdk.features.bank.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

/** The bank mark wrapped in the halo treatment of [BrandHaloMark]. */
@Composable
fun BankHaloMark(name: String, logoUrl: String?, spinning: Boolean) {
    BrandHaloMark(spinning = spinning) {
        BankMark(name = name, logoUrl = logoUrl, size = 48.dp)
    }
}

/**
 * A brand mark with a halo treatment: a soft circle behind it plus a faint ring
 * and a spinning solid arc drawn while [spinning]. The mark itself sits centred
 * on top.
 */
@Composable
fun BrandHaloMark(spinning: Boolean, mark: @Composable () -> Unit) {
    val palette = bankPalette()
    // Halo accent follows the theme's primary-button colour.
    val accent = ThemeManager.button1
    val infinite = rememberInfiniteTransition(label = "bankHalo")
    // Linear 0 to 360 degrees in 1100ms, restarting each cycle. Since 0 and 360 coincide, the spin
    // has no visible jump.
    val angle by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing)),
        label = "bankHaloAngle",
    )
    Box(Modifier.size(88.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.size(80.dp).background(palette.tint10, CircleShape))
        if (spinning) {
            Canvas(Modifier.size(88.dp)) {
                val stroke = 3.dp.toPx()
                // The stroke is centred on the path, so half its width keeps it inside the canvas
                // and the extra 0.5dp adds a gap. With 3dp that is a 2dp inset, giving an 84dp
                // ring whose stroke spans radius 40.5dp to 43.5dp, just clear of the 80dp tint
                // circle.
                val inset = stroke / 2 + 0.5.dp.toPx()
                val arcSize = Size(size.width - inset * 2, size.height - inset * 2)
                val topLeft = Offset(inset, inset)
                // Faint track ring — draw without the rotation.
                drawArc(
                    color = palette.tint14,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(stroke),
                )
                // Spinning solid arc — rotate around the circle's centre via a
                // temporary canvas transform.
                withTransform({ rotate(degrees = angle, pivot = center) }) {
                    // At angle 0 this quarter arc runs from twelve to three o'clock.
                    drawArc(
                        color = accent,
                        startAngle = -90f,
                        sweepAngle = 90f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(stroke, cap = StrokeCap.Round),
                    )
                }
            }
        }
        // Drawn last so the mark sits above both the tint circle and the ring.
        mark()
    }
}
