/*
 * Draws an animated result badge on a Compose Canvas: a ring arc sweeps around, then a glyph
 * scales up and fades in, both in the variant's colour. ResultIcon keeps two Animatable progress
 * values, each driven by its own launched effect, and the Canvas reads them on every frame.
 * glyphPivot and glyphPath supply each variant's geometry in a 64-unit viewBox, which is scaled to
 * the canvas width. When animationsDisabled returns true, both values start at 1 and the finished
 * image shows at once.
 */
package me.didit.sdk.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import me.didit.sdk.ui.theme.DiditColors

/** Ring draw duration (ms). */
private const val RING_DURATION_MS = 600

/** Glyph delay after the screen appears (ms). */
private const val GLYPH_POP_DELAY_MS = 550L

/** Glyph pop duration (ms). */
private const val GLYPH_POP_DURATION_MS = 450

/**
 * All geometry below is in a 64×64 coordinate space; multiplying by s maps it to pixels.
 */
private const val VIEW_BOX = 64f

/** Ring inset from the viewBox edge, in viewBox units. */
private const val RING_INSET = 5.3359f
/**
 * Stroke width in viewBox units, so a 128-px canvas (s = 2) draws 8-px lines.
 */
private const val STROKE_WIDTH = 4f

// cubic-bezier(0, 0, 0.58, 1)
private val ringDrawEasing = CubicBezierEasing(0f, 0f, 0.58f, 1f)

// cubic-bezier(0.16, 1, 0.3, 1)
val glyphPopEasing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

/** Result icon: a ring and a glyph, coloured by variant. */
@Composable
fun ResultIcon(
    variant: ResultIconVariant,
    modifier: Modifier = Modifier,
    iconSize: Dp = 72.dp,
) {
    val color =
        when (variant) {
            ResultIconVariant.SUCCESS -> DiditColors.success
            ResultIconVariant.REVIEW -> DiditColors.warning
            ResultIconVariant.ERROR -> DiditColors.error
        }

    val context = LocalContext.current
    // Remembered so the flag is read once per composition and cannot change partway through an
    // animation.
    val reduce = remember { animationsDisabled(context) }
    val ringProgress = remember { Animatable(if (reduce) 1f else 0f) }
    val glyphProgress = remember { Animatable(if (reduce) 1f else 0f) }

    // Both effects are keyed on Unit, so they run once when the icon enters composition and then
    // run concurrently.
    LaunchedEffect(Unit) {
        if (!reduce) {
            ringProgress.animateTo(
                1f,
                tween(durationMillis = RING_DURATION_MS, easing = ringDrawEasing),
            )
        }
    }
    // The glyph starts at 550 ms and ends at 1000 ms, overlapping the 600 ms ring by 50 ms.
    LaunchedEffect(Unit) {
        if (!reduce) {
            delay(GLYPH_POP_DELAY_MS)
            glyphProgress.animateTo(
                1f,
                tween(durationMillis = GLYPH_POP_DURATION_MS, easing = glyphPopEasing),
            )
        }
    }

    Canvas(modifier = modifier.size(iconSize)) {
        // Scale factor from viewBox units to pixels, taken from the width only; a 64-px canvas
        // gives s = 1.
        val s = size.width / VIEW_BOX
        val stroke = Stroke(width = STROKE_WIDTH * s, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Ring — an arc from the top, clockwise for REVIEW and
        // counterclockwise otherwise.
        val sweep = 360f * ringProgress.value
        // The arc starts at the top (−90°); at ring progress 0.5 the sweep is 180° for REVIEW and
        // −180° for the other variants.
        drawArc(
            color = color,
            startAngle = -90f,
            sweepAngle = if (variant == ResultIconVariant.REVIEW) sweep else -sweep,
            useCenter = false,
            topLeft = Offset(RING_INSET * s, RING_INSET * s),
            size = Size(size.width - 2 * RING_INSET * s, size.height - 2 * RING_INSET * s),
            style = stroke,
        )

        // Glyph — check / !-bar / x, scaled 0.3 → 1.0 about its center.
        val progress = glyphProgress.value.coerceIn(0f, 1f)
        // At progress 0 the glyph would be fully transparent, so drawing is skipped.
        if (progress > 0f) {
            // Maps progress 0 → 0.3, 0.5 → 0.65, 1 → 1.0.
            val scale = 0.3f + 0.7f * glyphProgress.value
            // Offset times s scales both coordinates, so the pivot stays at the glyph's center in
            // pixels.
            val pivot = glyphPivot(variant) * s
            val previousSize = drawContext.size
            // save() lets the scale be undone after the glyph is drawn, so nothing drawn later
            // inherits it.
            drawContext.canvas.save()
            try {
                // scale() comes from CanvasDrawScope's Transform; it is restored by canvas.restore().
                drawContext.transform.scale(scaleX = scale, scaleY = scale, pivot = pivot)
                drawPath(
                    path = glyphPath(variant, s),
                    color = color.copy(alpha = progress),
                    style = stroke,
                )
            } finally {
                // Done in finally so the canvas state and size come back even if drawing throws.
                drawContext.canvas.restore()
                drawContext.size = previousSize
            }
        }
    }
}

/** Glyph bounding-box center in viewBox (64) space. */
private fun glyphPivot(variant: ResultIconVariant): Offset =
    when (variant) {
        // Midpoint of the check's extents: x 21–43 gives 32, and y 24.6914–39.3408 gives 32.0161.
        ResultIconVariant.SUCCESS -> Offset(32f, 32.0161f)
        ResultIconVariant.REVIEW -> Offset(36.456f, 30.2535f)
        ResultIconVariant.ERROR -> Offset(32.0009f, 32.0047f)
    }

/** The glyph strokes, in viewBox units scaled by [s]. */
private fun glyphPath(
    variant: ResultIconVariant,
    s: Float,
): Path {
    val path = Path()
    when (variant) {
        ResultIconVariant.SUCCESS -> {
            path.moveTo(21f * s, 32.0161f * s)
            path.lineTo(28.3247f * s, 39.3408f * s)
            path.lineTo(43f * s, 24.6914f * s)
        }

        ResultIconVariant.REVIEW -> {
            // Starts at the lower right, bends through the cubic curve, and ends in a vertical
            // stroke at x = 31.0164.
            path.moveTo(41.8956f * s, 40.4794f * s)
            path.lineTo(33.6295f * s, 35.5464f * s)
            path.cubicTo(
                32.1896f * s,
                34.6932f * s, // control 1
                31.0164f * s,
                32.64f * s, // control 2
                31.0164f * s,
                30.9601f * s, // end
            )
            path.lineTo(31.0164f * s, 20.0276f * s)
        }

        ResultIconVariant.ERROR -> {
            path.moveTo(24.9299f * s, 24.9336f * s)
            path.lineTo(39.0721f * s, 39.0757f * s)
            // The second moveTo begins a separate stroke, so the two diagonals cross without
            // joining.
            path.moveTo(24.9297f * s, 39.0757f * s)
            path.lineTo(39.0718f * s, 24.9336f * s)
        }
    }
    return path
}
