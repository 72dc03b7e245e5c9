/*
 * Binds an opened camera device, a preview surface, an image reader and the shared callback thread
 * so session creation can later run as one argument-free suspend call.
 */
package me.didit.sdk.core.utils

import android.hardware.camera2.CameraDevice
import android.media.ImageReader
import android.view.Surface

/**
 * Creates the capture session for the preview surface and the image reader's surface via
 * [FrontCameraCapture.createSession].
 */
internal class SessionOutcomeBlock(
    private val cameraDevice: CameraDevice,
    private val previewSurface: Surface,
    private val imageReader: ImageReader,
    private val callbackThread: FrontCameraCapture.CameraCallbackThread,
) {
    /**
     * The session gets both the preview surface and the reader's surface, so stills can reach the
     * reader; the result is paired with SESSION_CONFIGURE_FAILED as the failure kind this outcome
     * carries.
     */
    suspend operator fun invoke(): FrontCameraCapture.SessionOutcome =
        FrontCameraCapture.SessionOutcome(
            FrontCameraCapture.createSession(
                cameraDevice,
                previewSurface,
                imageReader.surface,
                callbackThread,
            ),
            FrontCaptureFailure.SESSION_CONFIGURE_FAILED,
        )
}
