package me.didit.sdk.features.face.capture

import android.graphics.Bitmap
import android.graphics.RectF

import me.didit.sdk.features.face.camera.PixelRect

/**
 * `FaceCrop` computes the face crop region (face box plus side, top and
 * bottom margins, rounded and clamped to the image) and cuts it out.
 */
internal object FaceCrop {

    const val MARGIN_BOTTOM = 0.51
    const val MARGIN_SIDE = 0.65
    const val MARGIN_TOP = 0.77

    /// Expands the face box by the margins, rounds every edge, clamps the
    /// top-left to 0 and the bottom-right to the image size. Returns null
    /// when the resulting region is empty.
    fun rect(
        originX: Double,
        originY: Double,
        width: Double,
        height: Double,
        imageWidth: Int,
        imageHeight: Int,
    ): PixelRect? {
        // The left and top edges extend past the box by 0.65 and 0.77 of its size, then clamp at
        // 0.
        val renderX = maxOf(0.0, (originX - MARGIN_SIDE * width).jsRound())
        val renderY = maxOf(0.0, (originY - MARGIN_TOP * height).jsRound())
        // right edge: box width plus the side margin; bottom edge: box height plus the bottom margin.
        val renderWidth = minOf(imageWidth.toDouble(), (1.65 * width + originX).jsRound()) - renderX
        val renderHeight = minOf(imageHeight.toDouble(), (1.51 * height + originY).jsRound()) - renderY
        // Empty when the box lies wholly outside the image after clamping.
        if (renderWidth <= 0 || renderHeight <= 0) return null
        return PixelRect(renderX.toInt(), renderY.toInt(), renderWidth.toInt(), renderHeight.toInt())
    }

    /// Same as above, reading the box off a `RectF`.
    fun rect(box: RectF, imageWidth: Int, imageHeight: Int): PixelRect? =
        rect(
            box.left.toDouble(),
            box.top.toDouble(),
            box.width().toDouble(),
            box.height().toDouble(),
            imageWidth,
            imageHeight,
        )

    // Cuts [rect] out of [photo].
    fun crop(photo: Bitmap, rect: PixelRect): Bitmap =
        Bitmap.createBitmap(photo, rect.x, rect.y, rect.width, rect.height)

}
