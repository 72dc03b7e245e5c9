package me.didit.sdk.autodetection.tinydetect.pose

/**
 * A [width] x [height] photo read one row segment at a time: [readRow] fills `into` with `width`
 * packed ARGB pixels starting at (`x`, `y`).
 */
internal class PosePhoto(
    val width: Int,
    val height: Int,
    val readRow: (x: Int, y: Int, width: Int, into: IntArray) -> Unit,
)
