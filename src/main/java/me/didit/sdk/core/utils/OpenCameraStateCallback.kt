/*
 * Turns the camera-open callbacks into one FrontCameraCapture.OpenOutcome for a suspended
 * continuation: the device on success, or a failure code after closing the device on disconnect or
 * error. All three callbacks pass the same delivered and abandoned flags to deliverOpenCamera, and
 * OpenCameraCancelHandler sets that abandoned flag when the open is cancelled.
 */
package me.didit.sdk.core.utils

import android.hardware.camera2.CameraDevice
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation

class OpenCameraStateCallback(
    private val delivered: AtomicBoolean,
    private val abandoned: AtomicBoolean,
    private val callbackThread: FrontCameraCapture.CameraCallbackThread,
    private val cont: CancellableContinuation<FrontCameraCapture.OpenOutcome?>,
) : CameraDevice.StateCallback() {
    override fun onOpened(camera: CameraDevice) {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FrontCameraCapture] onOpened")
        deliverOpenCamera(delivered, abandoned, callbackThread, cont, FrontCameraCapture.OpenOutcome(camera, null))
    }

    override fun onDisconnected(camera: CameraDevice) {
        if (SdkLogger.isEnabled) Log.w("DiditSDK", "[FrontCameraCapture] onDisconnected")
        // Closed here because the outcome passed on carries null in place of the device;
        // CAMERA_OPEN_DISCONNECTED counts as retryable in FrontCameraCapturePolicy.
        camera.close()
        deliverOpenCamera(
            delivered,
            abandoned,
            callbackThread,
            cont,
            FrontCameraCapture.OpenOutcome(null, FrontCaptureFailure.CAMERA_OPEN_DISCONNECTED),
        )
    }

    override fun onError(
        camera: CameraDevice,
        error: Int,
    ) {
        // Every error number maps to CAMERA_OPEN_ERROR, also retryable; the number itself is only
        // logged.
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FrontCameraCapture] Camera open error: $error")
        camera.close()
        deliverOpenCamera(
            delivered,
            abandoned,
            callbackThread,
            cont,
            FrontCameraCapture.OpenOutcome(null, FrontCaptureFailure.CAMERA_OPEN_ERROR),
        )
    }
}
