package me.didit.sdk.features.face.flow

/**
 * A quality score for a still: the reading as a JSON-ready map, and
 * whether it flagged the still.
 */
internal class QualityReading(
    val reading: Map<String, Any?>,
    val flagged: Boolean,
)
