/*
 * Starts passive face camera capture by calling passiveFaceCapture with the given components and
 * state, plus one trailing argument fixed to true.
 */
package me.didit.sdk.features.face.ui

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.detection.FaceDetectionManager

/**
 * Parameters are forwarded in declaration order, except for the trailing true, which callers
 * cannot change. The return type is inferred from the expression body, so it is whatever
 * passiveFaceCapture returns.
 */
internal fun startCameraCapture(
    detectionManager: FaceDetectionManager,
    cameraLifecycle: PassiveCameraLifecycle,
    context: Context,
    cameraManager: CameraManager,
    scope: CoroutineScope,
    isCapturing: MutableState<Boolean>,
    hasFaceFrame: State<Boolean>,
    takenFrame: MutableState<Bitmap?>,
    runner: PassiveCaptureRunner,
    coordinator: FaceCoordinator,
    videoRecorder: VideoSegmentRecorder,
    showCameraIssue: MutableState<Boolean>,
) = passiveFaceCapture(
    detectionManager,
    cameraLifecycle,
    context,
    cameraManager,
    scope,
    isCapturing,
    hasFaceFrame,
    takenFrame,
    runner,
    coordinator,
    videoRecorder,
    showCameraIssue,
    true,
)
