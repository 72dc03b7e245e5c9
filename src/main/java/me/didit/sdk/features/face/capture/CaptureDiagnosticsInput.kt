package me.didit.sdk.features.face.capture

/** Inputs for [CaptureDiagnostics.build]. */
internal class CaptureDiagnosticsInput(
    val uploaded: PhotoBlob,
    val method: CaptureMethod,
    val takePhoto: PhotoBlob? = null,
    val canvasReason: CanvasReason? = null,
    val takePhotoError: String? = null,
    val track: CameraTrackFacts? = null,
    val timing: CaptureTimingMarks,
)
