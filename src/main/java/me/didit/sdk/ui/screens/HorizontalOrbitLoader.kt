package me.didit.sdk.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import me.didit.sdk.ui.components.animationsDisabled
import me.didit.sdk.ui.theme.FlowColors

/**
 * Processing loader: an accent dot circling a flat (horizontal) elliptical track, 56dp wide with a
 * 3dp track. With animations off the dot rests at the right end of the track.
 */
@Composable
internal fun HorizontalOrbitLoader() {
    val context = LocalContext.current
    val disabled = LocalInspectionMode.current || remember { animationsDisabled(context) }
    val angle = if (disabled) {
        0f
    } else {
        // One lap every 1400 ms at a steady speed.
        rememberInfiniteTransition(label = "orbit")
            .animateFloat(0f, 360f, infiniteRepeatable(tween(1400, easing = LinearEasing)), label = "orbit_angle")
            .value
    }
    val track = FlowColors.current.line
    val dot = FlowColors.current.accent
    Canvas(modifier = Modifier.size(56.dp)) {
        val stroke = 3.dp.toPx()
        val radius = 5.dp.toPx()
        // The track is a third as tall as it is wide, inset so the dot stays inside the canvas.
        val rx = size.width / 2 - radius
        val ry = rx / 3
        drawOval(track, Offset(center.x - rx, center.y - ry), Size(rx * 2, ry * 2), style = Stroke(stroke))
        val rad = Math.toRadians(angle.toDouble())
        drawCircle(dot, radius, Offset(center.x + rx * cos(rad).toFloat(), center.y + ry * sin(rad).toFloat()))
    }
}
