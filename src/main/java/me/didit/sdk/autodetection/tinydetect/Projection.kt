package me.didit.sdk.autodetection.tinydetect

// Affine mapping from model coordinates back to image coordinates.
internal class Projection(
    val m0: Float,
    val m1: Float,
    val m3: Float,
    val m4: Float,
    val m5: Float,
    val m7: Float,
) {
    /**
     * Model point (0,0) maps to image point (m3, m7), so m3 and m7 act as the translation.
     */
    fun x(x: Float, y: Float): Float = x * m0 + y * m1 + m3

    fun y(x: Float, y: Float): Float = x * m4 + y * m5 + m7
}
