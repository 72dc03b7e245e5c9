/*
 * Zero-argument callback object that captures the capture screen's state and components. On every
 * invocation it forwards all eight values to passiveFaceCaptureLambda1, and it has no logic of its
 * own.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.detection.FaceDetectionManager

class PassiveFaceCaptureLambda1(
    private val hasFaceFrame: State<Boolean>,
    private val cameraLifecycle: PassiveCameraLifecycle,
    private val coordinator: FaceCoordinator,
    private val isCapturing: MutableState<Boolean>,
    private val faceDetected: State<Boolean>,
    private val videoRecorder: VideoSegmentRecorder,
    private val cameraManager: CameraManager,
    private val detectionManager: FaceDetectionManager,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional and must match passiveFaceCaptureLambda1's parameter order.
        // Swapping hasFaceFrame and faceDetected, which are both State<Boolean>, would still
        // compile but would pass the wrong flag.
        passiveFaceCaptureLambda1(
            hasFaceFrame,
            cameraLifecycle,
            coordinator,
            isCapturing,
            faceDetected,
            videoRecorder,
            cameraManager,
            detectionManager
        )
    }
}
