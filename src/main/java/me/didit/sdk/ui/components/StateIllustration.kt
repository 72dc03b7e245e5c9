/*
 * Draws the status illustrations as a fixed 168 by 132 design-unit scene that is scaled to fit its
 * composable. stateSceneOps turns a StateScene into a list of ArtOp drawing operations through an
 * ArtBuilder using the current ArtPalette. StateIllustration remembers that list and works out
 * whether the scene should move. It then hands the list to ArtCanvas together with rotation and
 * scan lambdas. ArtCanvas scales the canvas once and walks the ops in order, applying a temporary
 * rotate or translate to ops tagged SPIN or SCAN. Each op is rasterised by draw, which maps its
 * shape and stroke onto DrawScope calls.
 */
package me.didit.sdk.ui.components

import android.content.Context
import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// Scene design space; the scan sweep glides `y 24 -> 84` across the scene (a 60-unit travel).
private const val SCENE_W = 168f
/**
 * Used for the composable's height and for the vertical half of SPIN_PIVOT.
 */
private const val SCENE_H = 132f  // Scene viewBox height, in design units.
/**
 * SCAN_FROM and SCAN_TO are the ends of the scanOffset triangle wave, in design units.
 */
private const val SCAN_FROM = 24f
private const val SCAN_TO = 84f
/**
 * Period of the 0..1 scan phase; a full down-and-back sweep takes this long.
 */
private const val SCAN_MS = 2400
/**
 * Time for one full 360-degree turn of the spinning arc.
 */
private const val SPIN_MS = 1400
/**
 * Resolves to (84, 66), the centre the PROCESSING track circle is drawn around, so the rotated arc
 * stays on that track.
 */
private val SPIN_PIVOT = Offset(SCENE_W / 2f, SCENE_H / 2f)

/** Near-black ink colour. */
internal val INK = Color(0xFF111827)
/**
 * ArtCanvas draws the returned list front to back in list order, so each branch's call order sets
 * layering, with halo always first. The when is exhaustive over StateScene, so adding a scene
 * without a branch fails to compile.
 */
internal fun stateSceneOps(scene: StateScene, p: ArtPalette): List<ArtOp> = ArtBuilder(p).apply {
    when (scene) {
        StateScene.APPROVED -> { halo(ArtTone.success); idCard(38f, 34f); badge(ArtTone.success, Glyph.CHECK, 128f, 94f) }
        StateScene.DECLINED -> { halo(ArtTone.danger); idCard(38f, 34f); badge(ArtTone.danger, Glyph.CROSS, 128f, 94f) }
        StateScene.IN_REVIEW -> { halo(p.primary); idCard(38f, 34f); badge(p.primary, Glyph.CLOCK, 128f, 94f) }
        StateScene.EXPIRED -> {
            halo(ArtTone.warning)
            // drop and card take the same geometry so the two layers line up.
            drop(42f, 30f, 84f, 70f, 9f); card(42f, 30f, 84f, 70f, 9f)
            fill(ArtShape.Svg("M42 39a9 9 0 0 1 9 -9h66a9 9 0 0 1 9 9v7H42z"), p.primary)
            fill(ArtShape.Rect(58f, 24f, 5f, 12f, 2.5f), p.ink)
            fill(ArtShape.Rect(105f, 24f, 5f, 12f, 2.5f), p.ink)
            // Lays out a 4-column by 2-row grid of cells. Cell (c=3, r=1) lands at x 52+51=103, y
            // 55+16=71. Only cell (1,1), at x 69, y 71, takes the warning tint, with alpha 0.35 on
            // dark palettes and 0.22 otherwise.
            repeat(4) { c -> repeat(2) { r ->
                val accent = c == 1 && r == 1
                fill(ArtShape.Rect(52f + c * 17f, 55f + r * 16f, 12f, 10f, 3f),
                    if (accent) ArtTone.warning.copy(alpha = if (p.dark) 0.35f else 0.22f) else p.surface)
            } }; badge(ArtTone.warning, Glyph.CLOCK, 128f, 96f)
        }
        StateScene.ERROR -> {
            halo(ArtTone.danger)
            drop(38f, 32f, 92f, 66f, 9f); card(38f, 32f, 92f, 66f, 9f)
            stroke(ArtShape.Svg("M38 50h92"), p.line, 1.5f, false)
            repeat(3) { i -> fill(ArtShape.Circle(49f + i * 8f, 41f, 2.4f), p.surface2) }
            stroke(ArtShape.Svg("M48 74h14"), p.ink, 3f)
            fill(ArtShape.Rect(62f, 65f, 14f, 18f, 4f), p.surface2)
            stroke(ArtShape.Svg("M76 70h6M76 78h6"), p.ink, 2.4f)
            fill(ArtShape.Rect(92f, 65f, 14f, 18f, 4f), p.surface2)
            stroke(ArtShape.Svg("M106 74h14"), p.ink, 3f)
            stroke(ArtShape.Svg("M86.5 61.5l-1.6 3.2M86.5 86.5l-1.6 -3.2"), ArtTone.danger, 2f)
            fill(ArtShape.Circle(87f, 74f, 1f), ArtTone.danger); badge(ArtTone.danger, Glyph.BANG, 128f, 94f)
        }
        StateScene.PROCESSING -> {
            halo(p.primary)
            idCard(38f, 34f)
            // A full faint circle of radius 61 around (84, 66) acts as the track. The arc on the
            // next line starts at its top point (84, 5) and ends a quarter turn later at (145,
            // 66).
            stroke(ArtShape.Circle(84f, 66f, 61f), p.primary22, 3f, false)
            stroke(ArtShape.Svg("M84 5a61 61 0 0 1 61 61"), p.primary, 3f, motion = ArtMotion.SPIN)
        }
        StateScene.READING_DOCUMENT -> {
            halo(p.primary)
            idCard(38f, 34f)
            // Four bracket strokes frame the card's corners; they carry no motion tag, so they
            // stay still while the band moves.
            listOf("M34 44v-6a6 6 0 0 1 6 -6h6", "M122 32h6a6 6 0 0 1 6 6v6", "M134 88v6a6 6 0 0 1 -6 6h-6", "M46 100h-6a6 6 0 0 1 -6 -6v-6")
                .forEach { stroke(ArtShape.Svg(it), p.primary, 3f) }
            // The band spans y 0..16 and the bright line sits at y 15. Both are tagged SCAN, so
            // they receive the same vertical offset and move together.
            fill(ArtShape.Rect(36f, 0f, 96f, 16f, 0f), p.primary22, ArtMotion.SCAN)
            fill(ArtShape.Rect(36f, 15f, 96f, 2.5f, 1.25f), p.primary, ArtMotion.SCAN)
        }
        StateScene.CONSENT_DECLINED -> {
            halo(ArtTone.warning)
            drop(50f, 24f, 68f, 84f, 14f); card(50f, 24f, 68f, 84f, 14f)
            stroke(ArtShape.Oval(84f, 60f, 20f, 25f), p.ink, 2f, dash = listOf(4f, 5f))
            fill(ArtShape.Circle(84f, 56f, 10f), p.surface2)
            fill(ArtShape.Svg("M66 96c3 -11 10 -16 18 -16s15 5 18 16z"), p.surface2)
            badge(ArtTone.warning, Glyph.PAUSE, 120f, 96f)
        }
        StateScene.BANK_NAME_MISMATCH -> {
            halo(ArtTone.warning); idCard(22f, 22f, 0.78f); bankCard(64f, 58f); badge(ArtTone.warning, Glyph.BANG, 142f, 102f)
        }
        StateScene.BANK_ACCOUNT_CLOSED -> {
            halo(ArtTone.warning); bank(80f, 26f); badge(ArtTone.warning, Glyph.LOCK, 124f, 94f)
        }
        StateScene.BANK_NO_HOLDER -> {
            halo(ArtTone.warning); bankCard(42f, 38f, blankName = true); badge(ArtTone.warning, Glyph.ASK, 124f, 94f)
        }
        StateScene.BANK_CANCELLED -> {
            halo(ArtTone.warning); bank(80f, 26f); badge(ArtTone.warning, Glyph.PAUSE, 124f, 94f)
        }
        StateScene.BANK_CONTINUED -> {
            halo(p.primary); bankCard(42f, 38f); badge(p.primary, Glyph.CHECK, 124f, 94f)
        }
        StateScene.SIGN_DECLINED -> {
            halo(ArtTone.warning)
            page(52f, 22f, 64f, 84f)
            // Three bars of widths 36, 28 and 32 are stacked 10 units apart at y 38, 48 and 58.
            listOf(36f, 28f, 32f).forEachIndexed { i, w -> fill(ArtShape.Rect(62f, 38f + i * 10f, w, 4.5f, 2.25f), p.surface2) }
            stroke(ArtShape.Svg("M62 92h40"), p.line, 1.5f, false, listOf(3f, 3f))
            stroke(ArtShape.Svg("M64 86c5 -9 9 -9 11 -2s5 5 8 -1 6 -5 9 1"), p.ink, 2.2f, dash = listOf(2f, 4f))
            badge(ArtTone.warning, Glyph.PAUSE, 120f, 96f)
        }
        // The NFC scenes have no badge and no motion tag, so they always render static.
        StateScene.NFC_CARD -> { halo(p.primary); idCard(24f, 50f); phone(90f, 16f) }
        StateScene.NFC_PASSPORT -> { halo(p.primary); passport(31f, 24f); phone(81f, 16f) }
    }
}.ops

/** Sweep the READING_DOCUMENT scanline across the scene as a triangle wave over a linear
 *  0..1 phase: `24 -> 84 -> 24`. The scan ops are authored at `y = 0` (scanline at y 15),
 *  so the applied offset glides [SCAN_FROM] -> [SCAN_TO] and back. */
internal fun scanOffset(phase: Float): Float =
    SCAN_FROM + (SCAN_TO - SCAN_FROM) * (1f - kotlin.math.abs(1f - 2f * phase))

/**
 * Reads the system animator scale — `0` means the user disabled animations.
 * Used to keep `READING_DOCUMENT` / `PROCESSING` still for accessibility.
 */
internal fun animationsDisabled(context: Context): Boolean =
    Settings.Global.getFloat(
        context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
    ) == 0f

/**
 * Draws the illustration for [scene]. Only [StateScene.PROCESSING] spins and
 * [StateScene.READING_DOCUMENT] scans; both stay still when system animations are disabled.
 */
@Composable
internal fun StateIllustration(scene: StateScene, modifier: Modifier = Modifier) {
    // ops is rebuilt only when the scene or the palette changes; other recompositions reuse the
    // remembered list.
    val p = ArtPalette.current()
    val ops = remember(scene, p) { stateSceneOps(scene, p) }
    // Reduced motion halts the spin/scan.
    val context = LocalContext.current
    // The setting is read once, when this composable enters composition. A change made while it
    // stays on screen is not picked up.
    val reduced = remember { animationsDisabled(context) }
    // Only PROCESSING has a SPIN op and only READING_DOCUMENT has SCAN ops, so the infinite
    // transition is created just for those two scenes.
    val animated = (scene == StateScene.PROCESSING || scene == StateScene.READING_DOCUMENT) && !reduced
    if (animated) {
        // One rotation every 1400ms, returned as degrees for the Canvas transform, plus a
        // linear 0..1 scan phase every 2400ms turned into a triangle-wave offset.
        val transition = rememberInfiniteTransition(label = "stateIllustration")
        // Both animations run on one transition for either animated scene, even though each scene
        // uses only one of the values.
        val rotation by transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(durationMillis = SPIN_MS, easing = LinearEasing)),
            label = "spin",
        )
        val phase by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(durationMillis = SCAN_MS, easing = LinearEasing)),
            label = "scan",
        )
        // The lambdas read the animated state only when ArtCanvas invokes them while drawing. Each
        // frame therefore triggers a redraw rather than a recomposition.
        ArtCanvas(ops, SCENE_W, modifier.size(SCENE_W.dp, SCENE_H.dp), spin = { rotation }, scan = { scanOffset(phase) })
    } else {
        // Reduced motion, or a static scene. The reading scene renders its scan line at the idle
        // resting position rather than animating.
        ArtCanvas(ops, SCENE_W, modifier.size(SCENE_W.dp, SCENE_H.dp))
    }
}

/**
 * Rasterises an art op list onto a Compose [Canvas], scaling the scene's design space uniformly so
 * that [contentW] fills the composable's width.
 *
 * @param spin  rotation (degrees) applied to [ArtMotion.SPIN] ops; defaults to 0.
 * @param scan  y-translate (within the scene) applied to [ArtMotion.SCAN] ops; defaults to the
 *   scan line's resting position.
 */
@Composable
private fun ArtCanvas(
    ops: List<ArtOp>,
    contentW: Float,
    modifier: Modifier,
    spin: () -> Float = { 0f },
    scan: () -> Float = { scanOffset(0f) },
) {
    // scale maps design units to pixels from width alone. With the size set to 168 by 132 dp, this
    // works out to the screen density.
    Canvas(modifier) {
        val scale = size.width / contentW
        // The size is saved and written back next to canvas.restore, so the draw context's
        // reported size matches the restored canvas state.
        with(drawContext) {
            val savedSize = size
            canvas.save()
            try {
                transform.scale(scale, scale, Offset.Zero)
                // Each op starts from the scaled base transform, because every per-op transform
                // below is undone before the next op is drawn.
                ops.forEach { op ->
                    when (op.motion) {
                        // Rotate the spinning arc around the scene centre.
                        ArtMotion.SPIN -> {
                            // The angle is applied after the scale, so the pivot is given in
                            // design units.
                            val angle = spin()
                            val before = size
                            canvas.save()
                            try {
                                transform.rotate(angle, SPIN_PIVOT)
                                draw(this@Canvas, op)
                            } finally {
                                canvas.restore()
                                size = before
                            }
                        }
                        // Translate the scanline, then undo the offset for the following ops.
                        ArtMotion.SCAN -> { val dy = scan(); transform.translate(top = dy); try { draw(this@Canvas, op) } finally { transform.translate(top = -dy) } }
                        // Untagged ops draw directly under the base scale.
                        null -> draw(this@Canvas, op)
                    }
                }
            } finally { canvas.restore(); size = savedSize }
        }
    }
}

private fun draw(scope: DrawScope, op: ArtOp) {
    // A null stroke means the shape is filled. The round flag switches the cap and the join
    // together, and a dash list becomes the on/off interval array of a dash effect.
    val style = op.stroke?.let { s ->
        Stroke(
            width = s.width,
            cap = if (s.round) StrokeCap.Round else StrokeCap.Butt,
            join = if (s.round) StrokeJoin.Round else StrokeJoin.Miter,
            pathEffect = s.dash?.let { PathEffect.dashPathEffect(it.toFloatArray()) },
        )
    } ?: Fill
    // Oval converts its centre and radii to a bounding box. For example, (84, 60, 20, 25) becomes
    // top-left (64, 35) with size 40 by 50. A Rect's single r gives the same radius to every
    // corner, and Line and Svg are both drawn as their path.
    when (val shape = op.shape) {
        is ArtShape.Rect -> scope.drawRoundRect(op.color, Offset(shape.x, shape.y), Size(shape.w, shape.h), CornerRadius(shape.r), style)
        is ArtShape.Circle -> scope.drawCircle(op.color, shape.r, Offset(shape.cx, shape.cy), style = style)
        is ArtShape.Oval -> scope.drawOval(op.color, Offset(shape.cx - shape.rx, shape.cy - shape.ry), Size(shape.rx * 2f, shape.ry * 2f), style = style)
        is ArtShape.Line -> scope.drawPath(shape.path, op.color, style = style)
        is ArtShape.Svg -> scope.drawPath(shape.path, op.color, style = style)
    }
}
