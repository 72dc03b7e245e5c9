package me.didit.sdk.features.face.capture

/**
 * The outcome of one compression run: the chosen JPEG plus the per-encode [trace].
 * [capped] = the size target wasn't met.
 */
internal class CompressionResult(
    val jpeg: ByteArray,
    val capped: Boolean,
    val trace: List<CompressionStep>,
)
