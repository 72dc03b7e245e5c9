package me.didit.sdk.features.face.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.max
import kotlinx.coroutines.flow.collectLatest
import me.didit.sdk.features.face.capture.CaptureProgress
import me.didit.sdk.ui.components.rememberAnimationsDisabled

private const val FOLLOW_MS = 80f

/** Spread of the green sweep's start across the ring. */
private const val SWEEP_STAGGER_MS = 64f

/** How long each mark's green takes to rise. */
private const val SWEEP_MARK_MS = 256f

private val STANDARD = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)

/** The capture ring: its state as motion (see [CaptureRingMotion]) and the cut marks drawn from it. */
@Composable
internal fun CaptureRing(topLeft: Offset, ringSize: Size, progress: CaptureProgress) {
    val reduceMotion = rememberAnimationsDisabled()

    // A new progress object gets fresh motion, dropping any state left from the old one.
    val motion = remember(progress) { CaptureRingMotion() }

    // Restarts when reduced motion toggles, so tick sees the current setting.
    LaunchedEffect(progress, reduceMotion) {
        // collectLatest cancels a running frame loop as soon as a newer state arrives.
        progress.state.collectLatest { state ->
            if (!motion.follow(state)) return@collectLatest
            // Tick once per frame for as long as the motion keeps running.
            do {
                // Suspends until the next frame; the loop ends once tick returns false.
                val running = withFrameNanos { frameNanos ->
                    motion.tick(frameNanos, reduceMotion)
                }
            } while (running)
        }
    }

    // Recomputed only when the ring's size changes; none while it is still unmeasured.
    val geometry = remember(ringSize) {
        if (ringSize.isEmpty()) null else CaptureRingGeometry(ringSize)
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        val geo = geometry ?: return@Canvas
        val cx = topLeft.x + ringSize.width / 2
        val cy = topLeft.y + ringSize.height / 2
        // Draw in ring-centred coordinates, restoring the transform afterwards.
        drawContext.transform.translate(cx, cy)
        // The finally block restores the transform even if drawing throws.
        try {
            drawMarks(geo, motion, reduceMotion)
        } finally {
            drawContext.transform.translate(-cx, -cy)
        }
    }
}

/** The cut marks: lit and run out by progress, with the green sweep rising over them once capture is taken. */
private fun DrawScope.drawMarks(
    geo: CaptureRingGeometry,
    motion: CaptureRingMotion,
    reduceMotion: Boolean,
) {
    // Marks bounce only while holding, and never with reduced motion.
    val bounces = motion.phase == CaptureProgress.Phase.HOLDING && !reduceMotion

    for (mark in geo.marks) {
        val m = CaptureRingGeometry.state(mark.at, motion.shown, bounces)
        val markColor = if (m.lit > 0f) mark.color else Color.White
        // Lit marks never fall below the resting 0.3 alpha, so there is no dip as lit rises from
        // 0.
        val alpha = if (m.lit > 0f) max(0.3f, m.lit) else 0.3f
        val len = geo.length + geo.grow * (m.lit + m.stretch)
        drawMark(mark, len, geo.width, markColor.copy(alpha = alpha))

        val swept = motion.takenForMs
        if (swept != null) {
            val progress = if (reduceMotion) {
                1f
            } else {
                // For a mark at 0.5 the green starts at 32 ms and is full at 288 ms; the last mark
                // finishes around 319 ms.
                STANDARD.transform(
                    ((swept - mark.at * SWEEP_STAGGER_MS) / SWEEP_MARK_MS).coerceIn(0f, 1f)
                )
            }
            if (progress > 0f) {
                // Green is drawn at the fully lit length, without any stretch.
                drawMark(mark, geo.length + geo.grow, geo.width, GREEN.copy(alpha = progress))
            }
        }
    }
}

/** A mark is a radial cut: drawn along its own outward normal, never along the tangent. */
private fun DrawScope.drawMark(mark: CaptureRingGeometry.Mark, len: Float, width: Float, color: Color) {
    drawLine(
        color = color,
        start = mark.start,
        end = mark.start + mark.direction * len,
        strokeWidth = width,
        cap = StrokeCap.Round,
    )
}

// The green sweep's colour.
private val GREEN = Color(0xFF41D97F)
