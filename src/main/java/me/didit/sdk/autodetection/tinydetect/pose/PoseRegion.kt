package me.didit.sdk.autodetection.tinydetect.pose

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import me.didit.sdk.autodetection.tinydetect.TinyDetection
import me.didit.sdk.autodetection.tinydetect.toRgba

/** How much larger than the face box the square pose region is. */
private const val REGION_SCALE = 1.5

/**
 * The rotated square the pose network looks at: centre and size as fractions of the photo,
 * [rotation] in radians.
 */
internal class PoseRegion(
    val cx: Double,
    val cy: Double,
    val width: Double,
    val height: Double,
    val rotation: Double,
)

/** The pixel rectangle [x0, x0 + width) x [y0, y0 + height) of a photo. */
internal class PoseBounds(
    val x0: Int,
    val y0: Int,
    val width: Int,
    val height: Int,
)

/**
 * The pose region for [face]: its box (pixels) squared to the longer side, scaled by
 * [REGION_SCALE] and turned so the eye line (keypoints 0 and 1, fractions of the photo) is level.
 * Null without a box or both eyes.
 */
internal fun faceRegion(face: TinyDetection, photoWidth: Int, photoHeight: Int): PoseRegion? {
    val box = face.boundingBox
    if (face.keypoints.size < 2 || box.width <= 0f || box.height <= 0f) return null
    val rightEye = face.keypoints[0]
    val leftEye = face.keypoints[1]
    val angle = -atan2(
        -(leftEye.y - rightEye.y).toDouble() * photoHeight,
        (leftEye.x - rightEye.x).toDouble() * photoWidth,
    )
    val rotation = angle - 2 * PI * floor((angle + PI) / (2 * PI))
    val side = max(box.width, box.height) * REGION_SCALE
    return PoseRegion(
        cx = (box.originX + box.width / 2.0) / photoWidth,
        cy = (box.originY + box.height / 2.0) / photoHeight,
        width = side / photoWidth,
        height = side / photoHeight,
        rotation = rotation,
    )
}

/** The axis-aligned pixel bounds of the rotated [region], clipped to the photo. */
internal fun regionBounds(region: PoseRegion, photoWidth: Int, photoHeight: Int): PoseBounds {
    val width = region.width * photoWidth
    val height = region.height * photoHeight
    val cosine = abs(cos(region.rotation))
    val sine = abs(sin(region.rotation))
    val halfX = (cosine * width + sine * height) / 2
    val halfY = (sine * width + cosine * height) / 2
    val x0 = floor(region.cx * photoWidth - halfX).toInt().coerceIn(0, photoWidth)
    val y0 = floor(region.cy * photoHeight - halfY).toInt().coerceIn(0, photoHeight)
    val x1 = ceil(region.cx * photoWidth + halfX).toInt().coerceIn(0, photoWidth)
    val y1 = ceil(region.cy * photoHeight + halfY).toInt().coerceIn(0, photoHeight)
    return PoseBounds(x0, y0, x1 - x0, y1 - y0)
}

/**
 * The [bounds] of [photo] resampled (nearest pixel) to [width] x [height], as RGBA bytes.
 */
internal fun regionPixels(photo: PosePhoto, bounds: PoseBounds, width: Int, height: Int): ByteArray {
    val row = IntArray(bounds.width)
    val scaled = IntArray(width * height)
    var loadedRow = -1
    for (y in 0 until height) {
        val sourceY = bounds.y0 + ((y + 0.5) * bounds.height / height).toInt().coerceAtMost(bounds.height - 1)
        // Upscaled rows repeat, so a row is read only when it changes.
        if (sourceY != loadedRow) {
            photo.readRow(bounds.x0, sourceY, bounds.width, row)
            loadedRow = sourceY
        }
        for (x in 0 until width) {
            scaled[y * width + x] = row[((x + 0.5) * bounds.width / width).toInt().coerceAtMost(bounds.width - 1)]
        }
    }
    return ByteArray(scaled.size * 4).also { scaled.toRgba(it) }
}
