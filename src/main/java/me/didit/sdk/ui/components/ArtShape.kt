package me.didit.sdk.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

/**
 * A single drawing primitive used to compose the artwork.
 */
internal sealed class ArtShape {
    data class Rect(val x: Float, val y: Float, val w: Float, val h: Float, val r: Float) : ArtShape()
    data class Circle(val cx: Float, val cy: Float, val r: Float) : ArtShape()
    data class Oval(val cx: Float, val cy: Float, val rx: Float, val ry: Float) : ArtShape()
    /**
     * The cached path sits in the class body, so it stays out of equals and hashCode, and copy()
     * builds it again.
     */
    data class Line(val x1: Float, val y1: Float, val x2: Float, val y2: Float) : ArtShape() {
        /** Cached stroke path, built once on first use. */
        val path: Path by lazy { Path().apply { moveTo(x1, y1); lineTo(x2, y2) } }
    }

    /** An SVG path, parsed once and translated by (dx, dy). */
    data class Svg(val d: String, val dx: Float = 0f, val dy: Float = 0f) : ArtShape() {
        /** Cached, translated path data, built once on first use. */
        val path: Path by lazy { PathParser().parsePathString(d).toPath().apply { translate(Offset(dx, dy)) } }
    }
}
