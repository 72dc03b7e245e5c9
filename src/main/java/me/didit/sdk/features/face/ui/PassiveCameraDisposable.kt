/*
 * Tears down passive face capture when its effect is disposed. It stops the camera lifecycle,
 * queues recorder cleanup, and then releases the detection manager.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.DisposableEffectResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.face.detection.FaceDetectionManager

internal class PassiveCameraDisposable(
    private val cameraLifecycle: PassiveCameraLifecycle,
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: FaceDetectionManager,
) : DisposableEffectResult {
    override fun dispose() {
        cameraLifecycle.stop()
        // Recorder cleanup runs on an IO-dispatcher thread, so dispose does not wait for it. It
        // may finish after the detection manager is released below.
        Dispatchers.IO.asExecutor().execute { videoRecorder.cleanup() }
        detectionManager.release()
    }
}
