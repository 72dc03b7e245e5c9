package me.didit.sdk.features.face.capture

/** The still: method, byte size and output size. */
internal data class CaptureStill(
    val method: CaptureMethod,
    val bytes: Int,
    /** The still's output dimensions, when known. */
    val width: Int?,
    val height: Int?,
)
