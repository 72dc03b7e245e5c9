package me.didit.sdk.autodetection.tinydetect.pose

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** "PGM1" read as a little-endian int: closes the face geometry block at the end of a pose model. */
private const val GEOMETRY_MAGIC = 0x314D4750

/**
 * The canonical face the landmarks are fitted to: [points] holds (x, y, z) per landmark, x to the
 * right, y up and z towards the viewer, and [weights] how much each landmark counts in the fit.
 */
internal class PoseGeometry(
    val points: DoubleArray,
    val weights: DoubleArray,
) {
    val count: Int get() = weights.size
}

/**
 * Reads the face geometry stored at the end of a pose model: count x (x, y, z) floats, then count
 * weight floats, then the count and [GEOMETRY_MAGIC] as ints, all little-endian.
 */
internal fun readGeometry(model: ByteArray): PoseGeometry {
    val buffer = ByteBuffer.wrap(model).order(ByteOrder.LITTLE_ENDIAN)
    check(model.size >= 8 && buffer.getInt(model.size - 4) == GEOMETRY_MAGIC) { "pose model has no face geometry" }
    val count = buffer.getInt(model.size - 8)
    check(count in 1..(model.size - 8) / 16) { "pose model has a truncated face geometry" }
    val start = model.size - 8 - count * 16
    return PoseGeometry(
        points = DoubleArray(count * 3) { buffer.getFloat(start + it * 4).toDouble() },
        weights = DoubleArray(count) { buffer.getFloat(start + count * 12 + it * 4).toDouble() },
    )
}
