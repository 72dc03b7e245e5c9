/*
 * Records an illustration as an ordered list of drawing steps rather than drawing anything itself.
 * Every helper ends in fill or stroke, which append one ArtOp to ops, so the order of calls is the
 * order of the list. The shared building blocks take their colours from the palette p. The subject
 * methods stack those blocks under their own shapes at coordinates the caller gives.
 */
package me.didit.sdk.ui.components

import androidx.compose.ui.graphics.Color

/** DSL for composing subject illustrations. */
internal class ArtBuilder(val p: ArtPalette) {
    /**
     * Grows with every fill or stroke call and is never cleared here, so a reused builder keeps
     * the steps from earlier illustrations.
     */
    val ops = mutableListOf<ArtOp>()

    fun fill(shape: ArtShape, color: Color, motion: ArtMotion? = null) {
        ops += ArtOp(shape, color, motion = motion)
    }

    fun stroke(shape: ArtShape, color: Color, width: Float, round: Boolean = true, dash: List<Float>? = null, motion: ArtMotion? = null) {
        ops += ArtOp(shape, color, ArtStroke(width, round, dash), motion)
    }

    // ── shared building blocks ──

    fun card(x: Float, y: Float, w: Float, h: Float, r: Float) {
        fill(ArtShape.Rect(x, y, w, h, r), p.paper)
        stroke(ArtShape.Rect(x, y, w, h, r), p.line, 1.5f, round = false)
    }

    fun halo(tone: Color) {
        // Centre (84, 66) and radius 58 are fixed, so the halo does not follow where a subject is
        // placed.
        fill(ArtShape.Circle(84f, 66f, 58f), p.halo(tone))
    }

    fun drop(x: Float, y: Float, w: Float, h: Float, r: Float) {
        // The shadow is the same size as the shape, shifted 4 right and 6 down; subjects call this
        // before card so it comes earlier in ops.
        fill(ArtShape.Rect(x + 4, y + 6, w, h, r), p.shadow)
    }

    fun badge(tone: Color, glyph: Glyph, x: Float, y: Float) {
        // A 19.5 disc in the background colour under the 16 tone disc leaves a 3.5 ring around the
        // badge.
        fill(ArtShape.Circle(x, y, 19.5f), p.background)
        fill(ArtShape.Circle(x, y, 16f), tone)
        val w = Color.White
        when (glyph) {
            // Glyph paths use coordinates around zero, and the badge centre is passed alongside
            // them.
            Glyph.CHECK -> stroke(ArtShape.Svg("M-6.5 0.6l4.3 4.3 8.6-9", x, y), w, 3f)
            Glyph.CROSS -> stroke(ArtShape.Svg("M-5 -5l10 10M5 -5l-10 10", x, y), w, 3f)
            Glyph.CLOCK -> {
                stroke(ArtShape.Circle(x, y, 7.2f), w, 2.4f)
                stroke(ArtShape.Svg("M0 -3.8V0.2l2.8 1.9", x, y), w, 2.4f)
            }
            Glyph.BANG -> {
                stroke(ArtShape.Svg("M0 -6.8v7.4", x, y), w, 3f)
                fill(ArtShape.Circle(x, y + 5.8f, 1.8f), w)
            }
            Glyph.ASK -> {
                stroke(ArtShape.Svg("M-3.7 -3.6a3.8 3.8 0 1 1 5.7 3.3c-1.4 0.8-2 1.6-2 3", x, y), w, 3f)
                fill(ArtShape.Circle(x, y + 6.6f, 1.8f), w)
            }
            Glyph.PAUSE -> stroke(ArtShape.Svg("M-3.2 -5.2v10.4M3.2 -5.2v10.4", x, y), w, 3f)
            Glyph.LOCK -> {
                fill(ArtShape.Rect(x - 6, y - 1.5f, 12f, 9f, 2f), w)
                stroke(ArtShape.Svg("M-3.6 -1.5v-2.6a3.6 3.6 0 0 1 7.2 0v2.6", x, y), w, 2.4f)
            }
        }
    }

    // ── subjects ──

    fun idCard(x: Float, y: Float, s: Float = 1f) {
        // Every size scales by s: at s = 1 the card is 92 by 62 with radius 9, and at s = 2 it is
        // 184 by 124 with radius 18.
        val w = 92 * s; val h = 62 * s; val r = 9 * s
        drop(x, y, w, h, r)
        // The header strip drawn next starts at y + r, arcs through both top corners and closes 3
        // * s lower, so at s = 1 it covers the top 12 units.
        card(x, y, w, h, r)
        // tinted header strip
        fill(
            ArtShape.Svg(
                "M${x} ${y + r}a$r $r 0 0 1 $r -$r" +
                    "h${w - 2 * r}a$r $r 0 0 1 $r $r" +
                    "v${3 * s}H${x}z",
            ),
            color = p.primary,
        )
        // portrait
        fill(ArtShape.Rect(x + 10 * s, y + 19 * s, 24 * s, 32 * s, 5 * s), p.surface)
        fill(ArtShape.Circle(x + 22 * s, y + 30.5f * s, 5.6f * s), p.surface2)
        // The shoulder curve uses r = 9 * s as offsets, spanning 18 * s from x + 13 * s.
        fill(
            ArtShape.Svg(
                "M${x + 13 * s} ${y + 48.5f * s}c${1.6f * s} ${-5.6f * s} ${5.2f * s} ${-8.2f * s} $r ${-8.2f * s}" +
                    "s${7.4f * s} ${2.6f * s} $r ${8.2f * s}z",
            ),
            color = p.surface2,
        )
        // text lines
        val tx = x + 42 * s
        // Each text bar's corner radius is half its height, which gives it round ends.
        fill(ArtShape.Rect(tx, y + 21 * s, 38 * s, 5 * s, 2.5f * s), p.ink)
        fill(ArtShape.Rect(tx, y + 31.5f * s, 30 * s, 4.5f * s, 2.25f * s), p.surface2)
        fill(ArtShape.Rect(tx, y + 41 * s, 34 * s, 4.5f * s, 2.25f * s), p.surface2)
    }

    fun bankCard(x: Float, y: Float, blankName: Boolean = false) {
        drop(x, y, 84f, 54f, 9f)
        card(x, y, 84f, 54f, 9f)
        val l = x + 10
        fill(ArtShape.Rect(l, y + 10, 16f, 12f, 3f), p.primary)
        stroke(ArtShape.Svg("M${x + 13} ${y + 16}h10"), p.paper.copy(alpha = 0.7f), 1.4f)
        // Two rows of four dots at y + 32, running from x + 12 to x + 30 and from x + 42 to x + 60
        // in steps of 6.
        repeat(4) { fill(ArtShape.Circle(x + 12 + it * 6f, y + 32, 1.9f), p.surface2) }
        repeat(4) { fill(ArtShape.Circle(x + 42 + it * 6f, y + 32, 1.9f), p.ink) }
        if (blankName) {
            stroke(ArtShape.Svg("M${l} ${y + 43.5f}h44"), p.ink, 2f, dash = listOf(3f, 4f))
        } else {
            fill(ArtShape.Rect(l, y + 41, 40f, 5f, 2.5f), p.surface2)
        }
    }

    fun page(x: Float, y: Float, w: Float, h: Float) {
        drop(x, y, w, h, 8f)
        // folded-corner sheet
        val path = "M${x + 8} ${y}h${w - 26}l18 18v${h - 26}a8 8 0 0 1 -8 8H${x + 8}a8 8 0 0 1 -8 -8V${y + 8}a8 8 0 0 1 8 -8z"
        fill(ArtShape.Svg(path), p.paper)
        stroke(ArtShape.Svg(path), p.line, 1.5f)
        // The fold joins both ends of the diagonal cut, (x + w - 18, y) and (x + w, y + 18).
        val fold = ArtShape.Svg("M${x + w - 18} ${y}v12a6 6 0 0 0 6 6h12")
        fill(fold, p.surface)
        stroke(fold, p.line, 1.5f)
    }

    fun bank(cx: Float, top: Float) {
        val l = cx - 40
        drop(l, top + 18, 80f, 50f, 4f)
        // pediment
        val ped = ArtShape.Svg("M${cx} ${top}l42 19H${cx - 42}z")
        fill(ped, p.primary)
        // Stroking the triangle in its own fill colour at width 3 thickens its edges.
        stroke(ped, p.primary, 3f)
        fill(ArtShape.Rect(l - 1, top + 22, 82f, 7f, 2.5f), p.surface2)
        // columns
        repeat(4) { card(l + 6 + it * 19f, top + 32, 11f, 28f, 2.5f) }
        fill(ArtShape.Rect(l - 3, top + 62, 86f, 9f, 3f), p.surface2)
    }

    fun passport(x: Float, y: Float) {
        drop(x, y, 62f, 84f, 8f)
        fill(ArtShape.Rect(x, y, 62f, 84f, 8f), p.primary)
        val g = p.paper.copy(alpha = 0.7f)
        val cx = x + 31
        stroke(ArtShape.Circle(cx, y + 30, 12f), g, 2f) // globe
        fill(ArtShape.Rect(x + 17, y + 52, 28f, 4f, 2f), g) // text band
        stroke(ArtShape.Rect(x + 23, y + 64, 16f, 10f, 3f), g, 1.6f) // chip
        fill(ArtShape.Circle(cx, y + 69, 2.4f), g)
    }

    fun phone(x: Float, y: Float) {
        drop(x, y, 52f, 92f, 12f)
        card(x, y, 52f, 92f, 12f)
        val cx = x + 18
        fill(ArtShape.Rect(cx, y + 7, 16f, 3.5f, 1.75f), p.surface2) // notch
        fill(ArtShape.Rect(x + 6, y + 15, 40f, 66f, 6f), p.surface) // screen
        fill(ArtShape.Circle(cx, y + 48, 2.5f), p.primary)
        // signal arcs
        stroke(ArtShape.Svg("M${x + 22} ${y + 44}a5.66 5.66 0 0 1 0 8"), p.primary, 2.4f)
        stroke(ArtShape.Svg("M${x + 26} ${y + 40}a11.31 11.31 0 0 1 0 16"), p.primary, 2.4f)
        stroke(ArtShape.Svg("M${x + 30} ${y + 36}a16.97 16.97 0 0 1 0 24"), p.primary, 2.4f)
    }

}
