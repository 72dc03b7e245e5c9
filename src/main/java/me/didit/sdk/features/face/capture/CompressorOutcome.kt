package me.didit.sdk.features.face.capture

/**
 * What the compressor did: the output size and bytes, whether the target was missed
 * ([capped]), and the step-by-step [trace].
 */
internal data class CompressorOutcome(
    val outputWidth: Int?,
    val outputHeight: Int?,
    val outputBytes: Int,
    val capped: Boolean,
    /** Shrink iterations. */
    val shrinkSteps: Int,
    /** Whether the fallback encode ran. */
    val fallback: Boolean,
    /** Total JPEG encodes. */
    val encodes: Int,
    val trace: List<CompressionStep>,
    /** Compressor wall time, ms. */
    val ms: Long,
) {
    /** Analytics-wire body. */
    fun toWire(): Map<String, Any?> = linkedMapOf(
        "outputWidth" to outputWidth,
        "outputHeight" to outputHeight,
        "outputBytes" to outputBytes,
        "capped" to capped,
        "shrinkSteps" to shrinkSteps,
        "fallback" to fallback,
        "encodes" to encodes,
        "trace" to trace.map(CompressionStep::toWire),
        "ms" to ms,
    )
}
