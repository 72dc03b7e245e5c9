package me.didit.sdk.features.face.capture

/** How the accepted capture was grabbed. */
internal enum class CaptureMethod(val wire: String) {
    /** Live camera frame → Bitmap. */
    CANVAS("canvas"),

    /** [androidx.camera.core.ImageCapture.takePicture]: the still-photo path. */
    IMAGE_CAPTURE("imageCapture"),
}
