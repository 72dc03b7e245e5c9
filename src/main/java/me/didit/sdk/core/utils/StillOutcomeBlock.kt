/*
 * Holds the device, the session, the image reader and the handler so a still capture can later run
 * as one argument-free suspend call.
 */
package me.didit.sdk.core.utils

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.media.ImageReader
import android.os.Handler

/** Delegates one still-capture attempt to [FrontCameraCapture.captureStill]. */
internal class StillOutcomeBlock(
    private val cameraDevice: CameraDevice,
    private val session: CameraCaptureSession,
    private val imageReader: ImageReader,
    private val handler: Handler,
) {
    /**
     * Suspends until captureStill produces the attempt's outcome.
     */
    suspend operator fun invoke(): FrontCameraCapture.AttemptOutcome =
        FrontCameraCapture.captureStill(cameraDevice, session, imageReader, handler)
}
