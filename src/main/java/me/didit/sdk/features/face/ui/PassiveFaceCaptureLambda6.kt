/*
 * Zero-argument callback object that carries the full passive-capture setup: coordinator,
 * detection and recording components, coroutine scope, camera objects, Compose flags, attempt
 * counter and runner. On each invocation it forwards all sixteen values to
 * passiveFaceCaptureLambda6. The state objects are shared with any other holder, so changes made
 * there are visible here.
 */
package me.didit.sdk.features.face.ui

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.detection.FaceDetectionManager

class PassiveFaceCaptureLambda6(
    private val coordinator: FaceCoordinator,
    private val hasFaceFrame: State<Boolean>,
    private val detectionManager: FaceDetectionManager,
    private val videoRecorder: VideoSegmentRecorder,
    private val scope: CoroutineScope,
    private val isCapturing: MutableState<Boolean>,
    private val takenFrame: MutableState<Bitmap?>,
    private val showCameraIssue: MutableState<Boolean>,
    private val showCameraSheet: MutableState<Boolean>,
    private val cameraManager: CameraManager,
    private val attemptCount: MutableIntState,
    private val cameraLifecycle: PassiveCameraLifecycle,
    private val context: Context,
    private val cameraReady: MutableState<Boolean>,
    private val faceDetected: State<Boolean>,
    private val runner: PassiveCaptureRunner,
) : () -> Unit {
    override fun invoke() {
        // All sixteen arguments are positional, and several share a type. isCapturing,
        // showCameraIssue, showCameraSheet and cameraReady are all MutableState<Boolean>, and
        // hasFaceFrame and faceDetected are both State<Boolean>, so a misordered argument compiles
        // but wires the wrong flag.
        passiveFaceCaptureLambda6(
            coordinator,
            hasFaceFrame,
            detectionManager,
            videoRecorder,
            scope,
            isCapturing,
            takenFrame,
            showCameraIssue,
            showCameraSheet,
            cameraManager,
            attemptCount,
            cameraLifecycle,
            context,
            cameraReady,
            faceDetected,
            runner
        )
    }
}
