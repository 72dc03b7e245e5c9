package me.didit.sdk.core.utils

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation

/** Finishes the still capture with CAPTURE_FAILED when the camera reports a failed capture. */
class StillCaptureCallback(
    private val resumed: AtomicBoolean,
    private val cont: CancellableContinuation<FrontCameraCapture.AttemptOutcome>,
) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureFailed(
        session: CameraCaptureSession,
        request: CaptureRequest,
        failure: CaptureFailure,
    ) {
        // Log the failure reason, then finish the still capture as failed.
        if (SdkLogger.isEnabled) {
            // The reason is CaptureFailure's int code, such as REASON_ERROR or REASON_FLUSHED.
            Log.e("DiditSDK", "[FrontCameraCapture] Capture failed reason=${failure.reason}")
        }
        // The image listener gets the same resumed flag and continuation, so either path can
        // finish the capture.
        finishStillCapture(resumed, cont, FrontCameraCapture.AttemptOutcome(null, FrontCaptureFailure.CAPTURE_FAILED))
    }
}
