package me.didit.sdk.features.document.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.CapturedDocument
import me.didit.sdk.features.document.PhotoChecks
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.document.camera.CameraSwitchState
import me.didit.sdk.features.document.camera.CameraZoomController
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.ui.components.NoCameraState

private const val DOCUMENT_CAPTURE_SCREEN_TAG = "DiditSDK"
private const val SCREEN = "[DocumentCaptureScreen]"


private fun isPermissionAsked(permissionAsked: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    permissionAsked.value

private fun setPermissionAsked(
    permissionAsked: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    permissionAsked.value = value
}

private fun registerResumeObserver(
    lifecycleOwner: LifecycleOwner,
    hasCameraPermission: () -> Boolean,
    permissionAsked: androidx.compose.runtime.MutableState<Boolean>,
    disposableEffectScope: DisposableEffectScope,
): DisposableEffectResult {
    // This only ever sets the flag to true, picking up a grant made while the screen was in the
    // background; a revoked permission is not written back as false.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME &&
            isPermissionAsked(permissionAsked).not() && hasCameraPermission()
        ) {
            setPermissionAsked(permissionAsked, true)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps it from outliving the effect that registered it.
    return disposableEffectScope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}


private fun isCameraPreviewShown(cameraPreviewShown: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    cameraPreviewShown.value

private fun setCameraPreviewShown(
    cameraPreviewShown: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    cameraPreviewShown.value = value
}

private fun capturedBitmap(capturedBitmap: androidx.compose.runtime.MutableState<Bitmap?>): Bitmap? =
    capturedBitmap.value

private fun isFlashEnabled(flashEnabled: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    flashEnabled.value

private fun setFlashEnabled(
    flashEnabled: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    flashEnabled.value = value
}


private fun onPermissionResult(
    step: SessionEventStep,
    side: DocumentCaptureSide,
    permissionAsked: androidx.compose.runtime.MutableState<Boolean>,
    cameraPreviewShown: androidx.compose.runtime.MutableState<Boolean>,
    permissions: Map<String, Boolean>,
) {
    // When CAMERA is not in the result, for example when only RECORD_AUDIO was requested, this
    // returns before any flag is set or event logged.
    val granted = permissions[Manifest.permission.CAMERA] ?: return
    // The flag takes the grant result, so after a denial it stays false and the next request
    // includes CAMERA again.
    setPermissionAsked(permissionAsked, granted)
    // The preview flag is set whether or not the permission was granted.
    setCameraPreviewShown(cameraPreviewShown, true)
    EventService.cameraPermission(granted = granted, step = step)
    if (!granted) {
        EventService.cameraErrorLog(
            errorType = "NO_PERMISSIONS_GIVEN",
            step = step,
            component = SessionEventComponent.DOCUMENT_CAMERA,
            metadata = mapOf(
                "permission" to "CAMERA",
                "side" to side.name.lowercase(),
            ),
        )
    }
}

private fun requestCameraPermissions(
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    videoRecordMode: Boolean,
    context: Context,
    permissionAsked: androidx.compose.runtime.MutableState<Boolean>,
    forceCameraRequest: Boolean,
) {
    val permissions = buildList {
        // CAMERA is requested when forced or when it has not been granted yet; RECORD_AUDIO only
        // in video mode and only while it is not granted.
        if (forceCameraRequest || !isPermissionAsked(permissionAsked)) {
            add(Manifest.permission.CAMERA)
        }
        if (videoRecordMode &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            add(Manifest.permission.RECORD_AUDIO)
        }
    }
    // The launcher is never started with an empty array; with nothing to ask for, no dialog or
    // result follows.
    if (permissions.isNotEmpty())
        permissionLauncher.launch(permissions.toTypedArray())
}

private fun isCameraStarting(cameraStarting: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    cameraStarting.value

private fun setCameraStarting(
    cameraStarting: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    cameraStarting.value = value
}

private fun isSessionActive(sessionActive: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    sessionActive.value

private fun setSessionActive(
    sessionActive: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    sessionActive.value = value
}

private fun getCapturedPair(capturedPair: androidx.compose.runtime.MutableState<Pair<Bitmap, Bitmap>?>): Pair<Bitmap, Bitmap>? =
    capturedPair.value

private fun isCaptureInProgress(captureInProgress: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    captureInProgress.value

private fun setCaptureInProgress(
    captureInProgress: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    captureInProgress.value = value
}

private fun getSwitchAttempts(switchAttempts: androidx.compose.runtime.MutableIntState): Int =
    switchAttempts.intValue

private fun isPreviewReady(previewReady: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    previewReady.value

private fun setPreviewReady(
    previewReady: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    previewReady.value = value
}

private fun getEmptySegmentCount(emptySegmentCount: androidx.compose.runtime.MutableIntState): Int =
    emptySegmentCount.intValue

/**
 * Stops the camera session, the segment recorder and the detector, clears the captured pair and
 * the capture flags, and bumps the restart counter so the camera is set up again.
 */
private fun releaseCameraForSwitch(
    cameraManager: CameraManager,
    videoSegmentRecorder: VideoSegmentRecorder,
    detectionManager: DocumentDetectionManager,
    capturedPair: androidx.compose.runtime.MutableState<Pair<Bitmap, Bitmap>?>,
    captureInProgress: androidx.compose.runtime.MutableState<Boolean>,
    cameraStarting: androidx.compose.runtime.MutableState<Boolean>,
    switchAttempts: androidx.compose.runtime.MutableIntState,
) {
    cameraManager.stopSession()
    videoSegmentRecorder.cleanup()
    detectionManager.cleanup()
    setCapturedPair(capturedPair, null)
    setCaptureInProgress(captureInProgress, false)
    setCameraStarting(cameraStarting, false)
    setSwitchAttempts(switchAttempts, getSwitchAttempts(switchAttempts) + 1)
}

/**
 * Starts a switch to [target] with a snapshot of the current preview for the transition, then
 * releases the current camera. Does nothing if [CameraSwitchState.begin] refuses the switch.
 */
private fun switchCamera(
    cameraSwitchState: CameraSwitchState,
    zoomController: CameraZoomController,
    cameraManager: CameraManager,
    videoSegmentRecorder: VideoSegmentRecorder,
    detectionManager: DocumentDetectionManager,
    capturedPair: androidx.compose.runtime.MutableState<Pair<Bitmap, Bitmap>?>,
    captureInProgress: androidx.compose.runtime.MutableState<Boolean>,
    cameraStarting: androidx.compose.runtime.MutableState<Boolean>,
    switchAttempts: androidx.compose.runtime.MutableIntState,
    target: CameraOption,
) {
    // The snapshot is taken before the release below stops the session. When begin refuses,
    // nothing is released.
    if (!cameraSwitchState.begin(target, zoomController.captureTransitionSnapshot())) return
    releaseCameraForSwitch(
        cameraManager = cameraManager,
        videoSegmentRecorder = videoSegmentRecorder,
        detectionManager = detectionManager,
        capturedPair = capturedPair,
        captureInProgress = captureInProgress,
        cameraStarting = cameraStarting,
        switchAttempts = switchAttempts,
    )
}

/**
 * Called when the picked camera failed to start. If [CameraSwitchState.onFailed] accepts it, logs
 * the timeout and releases the camera so the previous one is set up again.
 */
private fun cameraSwitchFailed(
    cameraSwitchState: CameraSwitchState,
    step: SessionEventStep,
    cameraManager: CameraManager,
    videoSegmentRecorder: VideoSegmentRecorder,
    detectionManager: DocumentDetectionManager,
    capturedPair: androidx.compose.runtime.MutableState<Pair<Bitmap, Bitmap>?>,
    captureInProgress: androidx.compose.runtime.MutableState<Boolean>,
    cameraStarting: androidx.compose.runtime.MutableState<Boolean>,
    switchAttempts: androidx.compose.runtime.MutableIntState,
) {
    // When onFailed refuses, nothing is logged and the camera is left as it is.
    if (!cameraSwitchState.onFailed()) return
    EventService.cameraErrorLog(
        errorType = "CAMERA_TIMEOUT",
        step = step,
        component = SessionEventComponent.DOCUMENT_CAMERA,
        message = "[DocumentCaptureScreen.switchCamera] the picked camera did not start, back to the previous one",
    )
    releaseCameraForSwitch(
        cameraManager = cameraManager,
        videoSegmentRecorder = videoSegmentRecorder,
        detectionManager = detectionManager,
        capturedPair = capturedPair,
        captureInProgress = captureInProgress,
        cameraStarting = cameraStarting,
        switchAttempts = switchAttempts,
    )
}

private fun isShutterReady(
    cameraSwitchState: CameraSwitchState,
    hasFrameBeenProcessed: State<Boolean>,
    previewReady: androidx.compose.runtime.MutableState<Boolean>,
    captureInProgress: androidx.compose.runtime.MutableState<Boolean>,
    capturedPair: androidx.compose.runtime.MutableState<Pair<Bitmap, Bitmap>?>,
): Boolean =
    isFrameReady(hasFrameBeenProcessed) && isPreviewReady(previewReady) && !isCaptureInProgress(
        captureInProgress
    ) && getCapturedPair(capturedPair) == null && !cameraSwitchState.isSwitching

/**
 * Takes a photo and collects the recorded video segments.
 *
 * Does nothing unless [isShutterReady]: a frame has been processed, the preview is ready, no
 * capture is running or waiting for review, and no camera switch is in progress.
 */
private fun triggerCapture(
    cameraManager: CameraManager,
    detectionManager: DocumentDetectionManager,
    videoSegmentRecorder: VideoSegmentRecorder,
    step: SessionEventStep,
    side: DocumentCaptureSide,
    cameraSwitchState: CameraSwitchState,
    hasFrameBeenProcessed: State<Boolean>,
    previewReady: androidx.compose.runtime.MutableState<Boolean>,
    captureInProgress: androidx.compose.runtime.MutableState<Boolean>,
    capturedPair: androidx.compose.runtime.MutableState<Pair<Bitmap, Bitmap>?>,
    emptySegmentCount: androidx.compose.runtime.MutableIntState,
    switchAttempts: androidx.compose.runtime.MutableIntState,
    onCaptureResult: (CapturedDocument) -> Unit,
    uploadManager: DocumentUploadManager,
    documentType: DocumentType?,
    selectedCountry: Country?,
    scope: kotlinx.coroutines.CoroutineScope,
    rawBitmapHolder: androidx.compose.runtime.MutableState<Bitmap?>,
    isAutoCapture: Boolean,
) {
    if (!isShutterReady(
            cameraSwitchState,
            hasFrameBeenProcessed,
            previewReady,
            captureInProgress,
            capturedPair
        )
    ) return

    // Logging happens only when SdkLogger is enabled; the event logs below are sent either way.
    if (SdkLogger.isEnabled) Log.i(
        DOCUMENT_CAPTURE_SCREEN_TAG,
        "$SCREEN ${if (isAutoCapture) "Auto" else "Manual"} capture triggered"
    )

    // Setting this flag first makes isShutterReady refuse any further trigger until the photo
    // callback or the restart branch clears it.
    setCaptureInProgress(captureInProgress, true)
    cameraManager.setFrameProcessingEnabled(false)

    if (isAutoCapture) {
        detectionManager.handleManualCapture()
    }

    // Read each recorded segment into memory and delete its file; no segments at all gives null.
    val byteArrays = videoSegmentRecorder.stop()
        .mapNotNull { file ->
            try {
                // A segment file is deleted only after it was read in full; when reading throws,
                // the file stays on disk and that segment is dropped. If every read fails, the
                // result is the same as having no segments.
                file.readBytes().also { file.delete() }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e(
                    DOCUMENT_CAPTURE_SCREEN_TAG,
                    "$SCREEN Failed to read video segment: ${e.message}"
                )
                null
            }
        }
        .ifEmpty { null }

    // The first empty capture restarts the camera; from the second in a row on, the capture goes
    // on without video. The counter resets once segments arrive.
    if (byteArrays == null) {
        setEmptySegmentCount(emptySegmentCount, getEmptySegmentCount(emptySegmentCount) + 1)
        // With the count at 1 the camera restarts; with 2 or more in a row the capture goes on
        // photo-only with an empty blob list.
        val continuePhotoOnly = getEmptySegmentCount(emptySegmentCount) >= 2
        if (SdkLogger.isEnabled) {
            Log.e(
                DOCUMENT_CAPTURE_SCREEN_TAG,
                "$SCREEN Camera scan produced no video segments (attempt ${getEmptySegmentCount(emptySegmentCount)}), ${if (continuePhotoOnly) "continuing photo-only" else "restarting"}"
            )
        }
        EventService.cameraErrorLog(
            errorType = "NO_VIDEO_BLOBS",
            step = step,
            component = SessionEventComponent.DOCUMENT_CAMERA,
            message = "CAMERA_SCAN capture method requires video blobs but none were provided",
            metadata = mapOf(
                "is_auto" to isAutoCapture,
                "side" to side.name.lowercase(),
                "hasVideoBlobs" to false,
                "videoBlobsLength" to 0,
                "consecutive_empty_segment_captures" to getEmptySegmentCount(emptySegmentCount),
                "recovery_action" to if (continuePhotoOnly) "fallback_photo_only" else "restart_camera",
            ),
        )
        if (!continuePhotoOnly) {
            // Clearing the flag and resetting the detector let the next capture fire once the
            // camera restarts.
            setCaptureInProgress(captureInProgress, false)
            detectionManager.reset()
            setSwitchAttempts(switchAttempts, getSwitchAttempts(switchAttempts) + 1)
            return
        }
    } else {
        // Any capture with segments resets the count, so only empty captures in a row reach the
        // photo-only fallback.
        setEmptySegmentCount(emptySegmentCount, 0)
    }
    // On the photo-only fallback byteArrays is null, so the capture goes on with an empty list.
    val videoBlobs = byteArrays ?: emptyList()

    // Guide frame in view coordinates, used for the crop and the corner check.
    val displayCrop =
        RectF(detectionManager.guideFrame)

    // The view size is read now, together with the guide frame, so the crop uses the geometry from
    // the moment of the trigger.
    val viewW = detectionManager.viewWidth
    val viewH = detectionManager.viewHeight

    // Whether the detected document corners were visible within the guide frame at capture time.
    val cornersVisibleAtCapture =
        PhotoChecks.cornersVisible(
            detectionManager.detectedBoundingBoxInViewCoords.value,
            displayCrop
        )

    cameraManager.capturePhoto { bitmap, photoInfo ->
        setCaptureInProgress(captureInProgress, false)
        if (bitmap != null) {
            val croppedBitmap =
                ImageProcessor.cropToGuideFrame(bitmap, displayCrop, viewW, viewH, photoInfo)
            // A non-null pair keeps isShutterReady false until it is cleared again, for example by
            // releaseCameraForSwitch.
            setCapturedPair(capturedPair, bitmap to croppedBitmap)

            // After a good shot the session and the detector are stopped.
            cameraManager.stopSession()
            detectionManager.cleanup()

            val isFront = side == DocumentCaptureSide.FRONT

            // The hash is computed over these compressed bytes, and the same bytes are passed on
            // with it.
            val fullImageBytes = ImageProcessor.compressToJpeg(bitmap, quality = 50)
            val fullImageSha = EventService.sha256Hash(fullImageBytes)

            EventService.documentCaptured(
                isFront = isFront,
                fullImageBytes = fullImageBytes,
                fullImageSha = fullImageSha,
            )

            // Missing step data counts as review disabled.
            val showReview = DiditSdk.sessionStepData?.isImageCaptureReviewScreenEnabled ?: false
            if (showReview) {
                // Hand the shot to the review screen instead of uploading it now.
                onCaptureResult(
                    CapturedDocument(
                        fullImage = bitmap,
                        croppedImage = croppedBitmap,
                        rawFullBitmap = rawBitmapHolder.value,
                        videoBlobs = videoBlobs,
                        fullImageBytes = fullImageBytes,
                        fullImageSha = fullImageSha,
                        cornersVisibleAtCapture = cornersVisibleAtCapture,
                    )
                )
            } else {
                // No review — upload right away.
                val uploadContext = uploadManager.resolveDocumentContext(
                    documentType = documentType,
                    countryCode = selectedCountry?.code,
                    step = step,
                    callSite = "DocumentCaptureScreen.triggerCapture",
                ) ?: return@capturePhoto

                // rawBitmapHolder.value is read when this coroutine runs, not at capture time.
                scope.launch {
                    uploadManager.uploadCroppedDocument(
                        croppedBitmap = bitmap,
                        side = side,
                        videoBlobs = videoBlobs,
                        videoBlobsCount = videoBlobs.size,
                        context = uploadContext,
                        originalFrame = rawBitmapHolder.value,
                    )
                }
            }
        } else {
            if (SdkLogger.isEnabled) Log.e(
                DOCUMENT_CAPTURE_SCREEN_TAG,
                "$SCREEN Capture failed, restarting"
            )
            EventService.cameraErrorLog(
                errorType = "PHOTO_BLOB_NULL",
                step = step,
                component = SessionEventComponent.DOCUMENT_CAMERA,
                message = "Camera capture returned null bitmap",
                metadata = mapOf(
                    "is_auto" to isAutoCapture,
                    "side" to side.name.lowercase(),
                    "recovery_action" to "restart_camera",
                ),
            )
            // On a null bitmap the detector is reset and the restart counter bumped; the capture
            // flag was already cleared above.
            detectionManager.reset()
            setSwitchAttempts(switchAttempts, getSwitchAttempts(switchAttempts) + 1)
        }
    }
}

// Logs a preview that got no first frame in time; shows the no-camera state when the camera is
// unavailable.
private fun onPreviewStalled(
    step: SessionEventStep,
    side: DocumentCaptureSide,
    cameraManager: CameraManager,
    noCameraState: NoCameraState,
    switchAttempts: Int,
) {
    EventService.cameraErrorLog(
        errorType = "CAMERA_TIMEOUT",
        step = step,
        component = SessionEventComponent.DOCUMENT_CAMERA,
        message = "Camera preview did not receive first frame before timeout",
        metadata = mapOf(
            "recovery_attempt" to switchAttempts,
            "max_recovery_attempts" to 3,
            "side" to side.name.lowercase(),
        ),
    )
    // The no-camera state is shown only for an unavailable-camera error; any other stall is just
    // logged.
    if (CameraManager.isUnavailableError(cameraManager.cameraError.value)) noCameraState.setShown(true)
}

private fun onPreviewRecovered(
    step: SessionEventStep,
    side: DocumentCaptureSide,
    switchAttempts: Int,
) {
    EventService.cameraErrorLog(
        errorType = "CAMERA_RECOVERED_AFTER_STALL",
        step = step,
        component = SessionEventComponent.DOCUMENT_CAMERA,
        message = "Camera preview recovered after restart",
        metadata = mapOf(
            "recovery_attempt" to switchAttempts,
            "max_recovery_attempts" to 3,
            "side" to side.name.lowercase(),
        ),
    )
}

private fun onCameraSetupError(
    step: SessionEventStep,
    side: DocumentCaptureSide,
    cameraSwitchState: CameraSwitchState,
    cameraManager: CameraManager,
    videoSegmentRecorder: VideoSegmentRecorder,
    detectionManager: DocumentDetectionManager,
    capturedPair: androidx.compose.runtime.MutableState<Pair<Bitmap, Bitmap>?>,
    captureInProgress: androidx.compose.runtime.MutableState<Boolean>,
    cameraStarting: androidx.compose.runtime.MutableState<Boolean>,
    switchAttempts: androidx.compose.runtime.MutableIntState,
    error: Exception,
) {
    // An exception with no message is reported under its simple class name.
    EventService.cameraErrorLog(
        errorType = "UNEXPECTED_CAMERA_ERROR",
        step = step,
        component = SessionEventComponent.DOCUMENT_CAMERA,
        message = error.message ?: error.javaClass.simpleName,
        metadata = mapOf(
            "exception_class" to error.javaClass.name,
            "source" to "CameraManager.setupAndStartSession",
            "side" to side.name.lowercase(),
        ),
    )
    // If no switch is pending, or onFailed refuses, the error is only logged and the camera is
    // left as it is.
    cameraSwitchFailed(
        cameraSwitchState = cameraSwitchState,
        step = step,
        cameraManager = cameraManager,
        videoSegmentRecorder = videoSegmentRecorder,
        detectionManager = detectionManager,
        capturedPair = capturedPair,
        captureInProgress = captureInProgress,
        cameraStarting = cameraStarting,
        switchAttempts = switchAttempts,
    )
}
