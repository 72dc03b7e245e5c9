package me.didit.sdk.features.face.capture

/** The camera/capture timing marks, in ms since the session began. */
internal class CaptureTimingMarks(
    /** When the camera became ready; null when the camera never came up. */
    val cameraReadyAtMs: Long?,
    /** When `takePhoto()` began. */
    val takePhotoStartedAtMs: Long?,
    /** When `takePhoto()` resolved. */
    val takePhotoResolvedAtMs: Long?,
    val sincePageLoadMs: Long,
)
