package me.didit.sdk.features.face.detection

/**
 * Why per-frame processing reported a failure.
 *
 * * [DETECT] — the face-detection pass failed.
 * * [FRAME_READ] — reading the source frame failed.
 */
internal enum class FrameFailure {
    DETECT,
    FRAME_READ,
}
