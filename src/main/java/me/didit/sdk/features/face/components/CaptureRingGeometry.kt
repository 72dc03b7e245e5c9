package me.didit.sdk.features.face.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

/**
 * The geometry of the capture ring: the [marks] around it and the sizes they
 * are drawn at, all scaled to the ring's size.
 *
 * A pure function of the ring's size, so it is computed once per size rather
 * than on every frame. No drawing happens here — the marks are handed to
 * [CaptureRing] to draw.
 */
class CaptureRingGeometry(size: Size) {

    /** The cut marks, spaced evenly by distance along the ring's path. */
    val marks: List<Mark>

    /** One cut mark: its position on the ring, the direction it runs outward, and when fill reaches it. */
    class Mark(
        val start: Offset,
        val direction: Offset,
        /** 0–1: the point in the fill where this mark lights. */
        val at: Float,
        val color: Color,
    )

    /** Pixels per board unit, against the board oval ([BOARD_OVAL_HEIGHT] tall). */
    val scale = size.height / BOARD_OVAL_HEIGHT

    /** Length each mark runs when resting. */
    val length = LENGTH * scale

    /** Added length of a lit mark before the overshoot. */
    val grow = GROW * scale

    val width = WIDTH * scale

    init {
        // The ring sits GAP board units outside the oval on every side; at a 326 px tall oval the
        // scale is 1, so that is 9 px.
        val rx = size.width / 2.0 + scale * GAP
        val ry = size.height / 2.0 + scale * GAP

        // Arc length along the ellipse, walked in small steps, so the marks can
        // be spaced evenly by distance rather than by angle.
        val cumulative = DoubleArray(PATH_STEPS + 1)
        // The walk starts at angle 0, the top of the ellipse (0, -ry), the same point the angle
        // formula gives for i = 0.
        var prevX = 0.0
        var prevY = -ry
        var walked = 0.0
        for (i in 1..PATH_STEPS) {
            val angle = 2 * PI * i / PATH_STEPS
            val x = rx * sin(angle)
            val y = -ry * cos(angle)
            // Each chord stands in for its stretch of arc; with 2000 steps the error in spacing is
            // negligible.
            walked += hypot(x - prevX, y - prevY)
            cumulative[i] = walked
            prevX = x
            prevY = y
        }

        marks = List(MARK_COUNT) { index ->
            val share = index.toDouble() / MARK_COUNT
            // Mark 0 sits at the top and lights first; with 76 marks, mark 38 sits at 0.5, halfway
            // round by distance.
            val at = share.toFloat()
            val target = cumulative[PATH_STEPS] * share
            // Linear search; this runs once per size, not per frame.
            var step = 1
            // Stops at the first step reaching the target; the target never exceeds the total, so
            // step never passes PATH_STEPS. Mark 0 has target 0 and keeps step 1.
            while (cumulative[step] < target) step++
            val span = cumulative[step] - cumulative[step - 1]
            val fraction = (target - cumulative[step - 1]) / span
            // Interpolates the angle linearly inside the found step.
            val angle = 2 * PI * (step - 1 + fraction) / PATH_STEPS
            val px = rx * sin(angle)
            val py = -ry * cos(angle)
            // Outward normal: the gradient of x²/rx² + y²/ry², normalised.
            val nx = px / (rx * rx)
            val ny = py / (ry * ry)
            val magnitude = hypot(nx, ny)
            Mark(
                start = Offset(px.toFloat(), py.toFloat()),
                direction = Offset((nx / magnitude).toFloat(), (ny / magnitude).toFloat()),
                at = at,
                color = markColor(px / rx, py / ry),
            )
        }
    }

    companion object {
        /** Height of the oval the ring's sizes below are tuned to. */
        const val BOARD_OVAL_HEIGHT = 326f

        private const val LENGTH = 10f
        private const val GROW = 4f
        private const val WIDTH = 3.4f
        /**
         * REACH is GAP + LENGTH + 2 × GROW + WIDTH / 2 = 9 + 10 + 8 + 1.7 = 28.7, because lit and
         * stretch each add up to one GROW and the round cap adds half the width.
         */
        private const val GAP = 9f

        /** How far, in board units, the marks can reach outside the oval at most. */
        const val REACH = 28.7f

        /** Steps used to walk the ellipse's arc length. */
        private const val PATH_STEPS = 2000

        /** Number of marks around the ring. */
        const val MARK_COUNT = 76

        /** The stops the marks' colours blend across, by position on the ring. */
        private val GRAD = listOf(Color(0xFF8FE0FB), Color(0xFF2567FF), Color(0xFF4F46E5))

        /** A mark's colour: where on the ring it sits sets its stop, lit or not. */
        private fun markColor(nx: Double, ny: Double): Color {
            // Position along the bottom-left to top-right diagonal, 0–2 across the ring.
            val position = (((nx - ny + 1.42) / 2.84).coerceIn(0.0, 1.0) * 2).toFloat()
            // nx - ny spans about ±1.414 on the unit ellipse, so the shift by 1.42 and division by
            // 2.84 map it to 0–1. Below 1 blends the first two stops, above 1 the last two.
            return if (position < 1f) {
                lerp(GRAD[0], GRAD[1], position)
            } else {
                lerp(GRAD[1], GRAD[2], position - 1)
            }
        }

        /**
         * Alpha is left at its default, so the result is opaque; callers set alpha afterwards with
         * copy.
         */
        private fun lerp(a: Color, b: Color, t: Float): Color =
            Color(a.red + (b.red - a.red) * t, a.green + (b.green - a.green) * t, a.blue + (b.blue - a.blue) * t)

        /** [at]'s mark's state at this [progress]: how lit, and any overshoot riding the bounce. */
        fun state(at: Float, progress: Float, bounces: Boolean): MarkState {
            // A mark lights over a 4% stretch of progress around its own point.
            val lit = ((1.04f * progress - at) / 0.04f).coerceIn(0f, 1f)
            // A triangular jut that peaks just behind the progress front.
            val stretch = if (bounces && progress > 0.002f && progress < 0.999f) {
                // The jut peaks at progress = at + 0.02 and reaches zero 0.05 either side. For a
                // mark at 0.5 it spans 0.47–0.57.
                max(0f, 1f - abs(progress - at - 0.02f) / 0.05f)
            } else {
                0f
            }
            // The 1.04 factor lets every mark reach full lit by progress 1. The last mark, at
            // 75/76 ≈ 0.987, is full once progress passes (0.987 + 0.04) / 1.04 ≈ 0.9875.
            return MarkState(lit, stretch)
        }
    }

    /** One mark's lighting at a given fill. */
    data class MarkState(
        /** 0–1: how far the fill has lit this mark. */
        val lit: Float,
        /** 0–1: extra overshoot riding the bounce. */
        val stretch: Float,
    )
}
