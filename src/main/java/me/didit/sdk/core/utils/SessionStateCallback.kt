/*
 * Bridges capture-session configuration callbacks to a suspended continuation, passing the shared
 * delivered and abandoned flags to deliverCreateSession on both paths.
 */
package me.didit.sdk.core.utils

import android.hardware.camera2.CameraCaptureSession
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation

// Hands the configured session, or null on failure, to the waiting continuation.
internal class SessionStateCallback(
    private val delivered: AtomicBoolean,
    private val abandoned: AtomicBoolean,
    private val cont: CancellableContinuation<CameraCaptureSession?>,
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FrontCameraCapture] Session configured")
        deliverCreateSession(delivered, abandoned, cont, session)
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FrontCameraCapture] Session configuration failed")
        // Failure reaches the continuation as a null session rather than an exception, and the
        // session object given to this callback is not passed on.
        deliverCreateSession(delivered, abandoned, cont, null)
    }
}
