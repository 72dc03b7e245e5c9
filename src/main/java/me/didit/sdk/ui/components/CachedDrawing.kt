package me.didit.sdk.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.ceil

/**
 * Render [block] into a cached ImageBitmap inside `drawWithCache`, and draw
 * that bitmap behind the content. The bitmap is sized to the drawing area
 * (at least 1x1 pixel).
 */
public fun Modifier.drawCachedImage(block: DrawScope.() -> Unit): Modifier = drawWithCache {
    // Rounded up so fractional sizes are not clipped; at least 1 because a bitmap cannot have a
    // zero dimension.
    val w = ceil(size.width).toInt().coerceAtLeast(1)
    val h = ceil(size.height).toInt().coerceAtLeast(1)
    val bmp = ImageBitmap(w, h)
    val scope = CanvasDrawScope()
    val ld = layoutDirection
    val canvas = Canvas(bmp)
    val sz = size

    // draw() points the scope's parameters at the bitmap canvas for the block, then restores them.
    canvas.save()
    scope.draw(this, ld, canvas, sz) { block() }
    canvas.restore()

    // Each frame draws the bitmap; the block reruns only when the cache rebuilds.
    onDrawBehind {
        drawImage(bmp)
    }
}
