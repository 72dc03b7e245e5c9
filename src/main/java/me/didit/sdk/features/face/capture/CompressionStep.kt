/*
 * Records one compressor encode's stage, size, quality and byte count, which
 * CompressorOutcome.toWire serialises into its trace list.
 */
package me.didit.sdk.features.face.capture

/** One recorded compressor encode. */
internal data class CompressionStep(
    val stage: CompressionStage,
    val width: Int,
    val height: Int,
    val quality: Double,
    val bytes: Int,
) {
    /**
     * The linked map keeps keys in this order, and the stage goes out as its wire name.
     */
    fun toWire(): Map<String, Any?> = linkedMapOf(
        "stage" to stage.wire,
        "width" to width,
        "height" to height,
        "quality" to quality.jsonNumber(),
        "bytes" to bytes,
    )
}
