package me.didit.sdk.features.face.capture

/** A still image after compression, with the compressor's outcome for telemetry. */
internal class CompressedCapture(
    val jpeg: ByteArray,
    /** The compressor's outcome; may be null. */
    val compressor: CompressorOutcome?,
)
