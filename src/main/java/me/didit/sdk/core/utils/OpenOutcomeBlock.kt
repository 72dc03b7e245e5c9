/*
 * Holds the camera manager, camera id and shared callback thread so the camera open can run later
 * as an argument-free suspend call.
 */
package me.didit.sdk.core.utils

import android.hardware.camera2.CameraManager

/** Opens the chosen front camera through [FrontCameraCapture.openCamera]. */
internal class OpenOutcomeBlock(
    private val cameraManager: CameraManager,
    private val cameraId: String,
    private val callbackThread: FrontCameraCapture.CameraCallbackThread,
) {
    /**
     * Suspends until openCamera yields its outcome.
     */
    suspend operator fun invoke(): FrontCameraCapture.OpenOutcome = FrontCameraCapture.openCamera(cameraManager, cameraId, callbackThread)
}
