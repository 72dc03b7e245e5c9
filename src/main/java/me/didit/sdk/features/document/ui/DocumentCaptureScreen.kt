/*
 * Runs one side of the document capture step. It asks for camera (and optionally audio)
 * permission, takes a one-time front-camera selfie, picks and switches cameras, and streams each
 * preview frame to a video segment recorder and a document detector. A capture comes from detector
 * auto-capture or the shutter; it then goes to a review callback or straight to upload. The
 * composable owns MutableState holders and passes them to top-level helpers such as
 * triggerCapture, switchCamera and cameraSwitchFailed, which change them directly. Bumping the
 * restart key rebuilds the preview and reruns the effects keyed on it. The document preview
 * appears only after the front capture has been attempted, and frames are routed only after the
 * first frame arrives.
 */
@file:JvmName("DocumentCaptureScreenKt")
@file:JvmMultifileClass

package me.didit.sdk.features.document.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.didit.sdk.CameraLens
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.ml.DetectionState
import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.InstructionMessage
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.FrontCameraCapture
import me.didit.sdk.core.utils.FrontCaptureFailure
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.core.utils.openSystemSettings
import me.didit.sdk.features.document.CapturedDocument
import me.didit.sdk.features.document.camera.CameraChoiceKind
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraPreview
import me.didit.sdk.features.document.camera.CameraStallRecovery
import me.didit.sdk.features.document.camera.CameraSwitchState
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.camera.LocalExitConfirmationShown
import me.didit.sdk.features.document.camera.ZoomSnapshotOverlay
import me.didit.sdk.features.document.camera.rememberCameraZoomController
import me.didit.sdk.features.document.components.DocumentGuideOverlay
import me.didit.sdk.features.document.components.DocumentUploadStatusSheet
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.sandbox.ui.SandboxBanner
import me.didit.sdk.features.sandbox.ui.SandboxScanningNotice
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.CameraCard
import me.didit.sdk.ui.components.CameraCardScreen
import me.didit.sdk.ui.components.NoCameraState
import me.didit.sdk.ui.theme.CameraSystemBarOverride
import android.content.Context
import android.graphics.RectF
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import me.didit.sdk.features.document.PhotoChecks
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.document.camera.CameraZoomController
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.FlowType
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import me.didit.sdk.features.document.camera.CameraControlRow
import me.didit.sdk.features.document.camera.CameraSideAction
import me.didit.sdk.features.document.camera.CameraSwitchSheet
import me.didit.sdk.features.document.camera.CameraTipsSheet
import me.didit.sdk.features.document.camera.CameraTip
import me.didit.sdk.features.document.camera.CameraZoomControl
import me.didit.sdk.features.document.camera.cameraZoomPillSpacing
import me.didit.sdk.ui.theme.DiditDimensions

private const val MAX_EMPTY_SEGMENT_CAPTURES_BEFORE_PHOTO_ONLY = 2

/**
 * Shows the live preview only when permission is held, the one-time front capture has been
 * attempted and the no-camera card is hidden. Otherwise it shows, in priority order, the no-camera
 * card, the access-needed card after a refused request, or a loading view while the first
 * permission answer is pending.
 */
@Composable
internal fun DocumentCaptureScreen(
    side: DocumentCaptureSide,
    country: Country?,
    type: DocumentType?,
    uploadManager: DocumentUploadManager,
    showUploadInstead: Boolean,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onUploadInstead: () -> Unit,
    onCaptureForReview: (CapturedDocument) -> Unit,
    onUploadComplete: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit,
    onNeedBack: () -> Unit,
    isBackEnabled: Boolean = true,
    onClose: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Checked fresh on every call, because the grant can change in system settings while this
    // screen stays alive.
    val checkCameraPermission = {
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    }
    // Starts from the current grant, so a screen entered with permission already given skips the
    // request flow.
    var hasPermission by remember { mutableStateOf(checkCameraPermission()) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // On resume this catches a grant made in system settings. It only ever turns the flag from
    // false to true, so a revocation while the screen is alive is not reflected here.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (
                event == Lifecycle.Event.ON_RESUME &&
                !hasPermission &&
                checkCameraPermission()
            ) {
                hasPermission = true
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when the lifecycle owner changes, keeps a stale
        // observer from writing into this composition's state.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Set only after the launcher returns, so the access-needed card can be told apart from the
    // loading view shown before the first answer.
    var hasRequestedPermission by remember { mutableStateOf(false) }
    // Created once with whether CameraManager reports the camera unavailable at first composition.
    // Its isShown flag later also turns true when stall recovery gives up.
    val noCameraState = remember { NoCameraState(CameraManager.isCameraUnavailable(context)) }
    // This step tags every event and error logged from this screen.
    val step = if (side == DocumentCaptureSide.FRONT) {
        SessionEventStep.DOCUMENT_CAPTURE_FRONT
    } else {
        SessionEventStep.DOCUMENT_CAPTURE_BACK
    }

    // Front camera image taken once on step entry, and whether that attempt already ran
    val frontCameraImageState = remember { mutableStateOf<Bitmap?>(null) }
    var frontCameraImage by frontCameraImageState
    var frontCaptureAttempted by remember { mutableStateOf(false) }

    // Read from the SDK global on each recomposition; null session data turns audio capture off.
    val sessionData = DiditSdk.sessionStepData
    // Audio recording follows the session's document audio recording flag.
    val audioCaptureEnabled = sessionData?.documentAudioRecordingEnabled == true

    // When the result map has no CAMERA entry, for example because only audio was requested, the
    // live grant is used instead. hasRequestedPermission is set on every answer.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        hasPermission = result[Manifest.permission.CAMERA] ?: checkCameraPermission()
        hasRequestedPermission = true
    }
    // The Boolean argument is not read; the list comes from the current state. Camera is requested
    // only while not held, and audio only when audio capture is on and not yet granted. If both
    // are already satisfied the list is empty, nothing launches and hasRequestedPermission keeps
    // its value.
    val launchNeededPermissions = { _: Boolean ->
        val permissions = buildList {
            if (!hasPermission) add(Manifest.permission.CAMERA)
            if (
                audioCaptureEnabled &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.RECORD_AUDIO)
            }
        }
        if (permissions.isNotEmpty()) {
            permissionLauncher.launch(permissions.toTypedArray())
        }
    }
    // Without an SDK configuration the defaults decide the preferred lens and whether the switch
    // button shows.
    val configuration = DiditSdk.configuration ?: Configuration.DEFAULT
    val preferFrontCamera = configuration.defaultDocumentCamera == CameraLens.FRONT
    // Remembered for the whole screen, so the camera list and the selected option survive camera
    // restarts.
    val cameraSwitch = remember { CameraSwitchState(CameraChoiceKind.DOCUMENT) }
    // Picks the first option whose facing matches the preferred lens, else the first option at
    // all. For example, with options [back, front] and FRONT preferred, the front option is
    // chosen. An empty list yields null.
    LaunchedEffect(Unit) {
        val options = CameraManager.availableCameraOptions(context)
        val initial = options.firstOrNull { it.isFront == preferFrontCamera } ?: options.firstOrNull()
        cameraSwitch.load(options, initial)
    }
    val selectedCamera = cameraSwitch.selected
    // A new CameraManager is built whenever the selection changes. A null selection uses the
    // default constructor. The replaced manager is stopped by the DisposableEffect keyed on
    // cameraManager.
    val cameraManager = remember(selectedCamera) {
        selectedCamera?.let {
            CameraManager(context, cameraSelector = it.selector, isFrontCamera = it.isFront)
        } ?: CameraManager(context)
    }
    val isFlashEnabled by cameraManager.isFlashEnabled.collectAsState()
    val hasFlashUnit by cameraManager.hasFlashUnit.collectAsState()
    // The raw State is kept as well as the delegate so helpers outside composition can read the
    // current value.
    val isCameraReadyState = cameraManager.isFirstFrameReceived.collectAsState()
    val isCameraReady by isCameraReadyState
    val zoomController = rememberCameraZoomController(cameraManager)
    // One recorder for the whole screen, not one per camera. Its audio flag is fixed at first
    // composition.
    val recorder = remember { VideoSegmentRecorder(audioCaptureEnabled) }
    val detectionManager = remember { DocumentDetectionManager() }
    val detectionState by detectionManager.state.collectAsState()
    val closenessScore by detectionManager.closenessScore.collectAsState()
    val isScanning by detectionManager.isScanning.collectAsState()
    val currentInstruction by detectionManager.currentInstruction.collectAsState()
    // The state holder is shared with the switch helpers, which receive it as their cameraStarting
    // parameter.
    val showManualButtonState = remember { mutableStateOf(false) }
    var showManualButton by showManualButtonState

    // While the controls report an overlay or the SDK-level exit confirmation is shown,
    // detection is marked as covered.
    var showExitConfirmation by remember { mutableStateOf(false) }
    val isExitDialogShown = showExitConfirmation || LocalExitConfirmationShown.current
    // SideEffect runs after every successful composition, so the detector's covered flag follows
    // the exit dialog and the bottom panels on each change.
    SideEffect { detectionManager.setCovered(isExitDialogShown) }

    // Upload status
    val uploadStatus by uploadManager.uploadStatus.collectAsState()

    // Block the system back gesture while an upload is in flight.
    val isUploadIdle = uploadStatus == UploadStatusState.Idle
    // Back is handled only when the caller allows it and no upload is running; otherwise the
    // system default back handling applies.
    BackHandler(enabled = isBackEnabled && isUploadIdle, onBack = onBack)
    CameraSystemBarOverride(hasPermission && isUploadIdle)

    // Holds the full photo and its guide-frame crop. Non-null means a shot is waiting for review
    // or upload, which hides the guide and the controls and blocks the shutter.
    val capturedImageState = remember { mutableStateOf<Pair<Bitmap, Bitmap>?>(null) }
    var capturedImage by capturedImageState
    // Keyed on the pair, so both display bitmaps are resized once per shot rather than on every
    // recomposition. The first value comes from the full photo and the second from the crop.
    val (displayImage, displayPreview) = remember(capturedImage) {
        capturedImage?.let { (image, preview) ->
            ImageProcessor.resizeForDisplay(image).asImageBitmap() to
                preview?.let { ImageProcessor.resizeForDisplay(it).asImageBitmap() }
        } ?: (null to null)
    }
    val isCapturingState = remember { mutableStateOf(false) }
    val isCapturing by isCapturingState
    // Incrementing it recreates the preview through the key block and reruns every effect keyed on
    // it, which restarts recording and detection.
    val cameraRestartKeyState = remember { mutableIntStateOf(0) }
    var cameraRestartKey by cameraRestartKeyState
    // Back-side captures wait for the recorder to receive a frame before the shutter is allowed.
    val recorderAllowsCaptureState = remember(cameraManager, cameraRestartKey, side) {
        mutableStateOf(side == DocumentCaptureSide.FRONT)
    }
    var recorderAllowsCapture by recorderAllowsCaptureState
    // Not keyed, so the count of consecutive empty-segment captures survives camera restarts.
    val consecutiveEmptySegmentCapturesState = remember { mutableIntStateOf(0) }

    // Keyed on the attempt as well, so each new switch attempt cancels the old timer and starts a
    // fresh 3000 ms wait.
    LaunchedEffect(cameraSwitch.attempt, cameraSwitch.isSwitching) {
        if (!cameraSwitch.isSwitching) return@LaunchedEffect
        // If no frame arrives within 3 s after a switch, treat the switch as failed.
        delay(3000)
        // Reads the flag directly from the manager rather than the collected state, to get its
        // value at the moment the delay ends.
        if (!cameraManager.isFirstFrameReceived.value) {
            cameraSwitchFailed(
                cameraSwitch,
                step,
                cameraManager,
                recorder,
                detectionManager,
                capturedImageState,
                isCapturingState,
                showManualButtonState,
                cameraRestartKeyState,
            )
        }
    }

    // Auto-dismiss the camera-switch notice after 4 s
    LaunchedEffect(cameraSwitch.showsNotice) {
        // A notice hidden earlier cancels this effect through its key, so the delay never ends a
        // newer notice early.
        if (cameraSwitch.showsNotice) {
            delay(4_000)
            cameraSwitch.hideNotice()
        }
    }

    // Passports get their own detector mode and their own guide overlay shape.
    val isPassport = type == DocumentType.PASSPORT

    // Request the needed permissions on composition
    LaunchedEffect(Unit) {
        if (!noCameraState.isShown) {
            launchNeededPermissions(false)
        }
    }

    // Capture the front camera image once on step entry. The attempted flag is set whether or
    // not the capture runs or succeeds, so the front camera is not reopened on every re-run.
    LaunchedEffect(hasPermission, noCameraState.isShown) {
        if (SdkLogger.isEnabled) {
            Log.i(
                "DiditSDK",
                "[DocumentCaptureScreen] Front capture effect entered hasPermission=$hasPermission " +
                    "frontCaptureAttempted=$frontCaptureAttempted",
            )
        }
        // Without permission, with no camera, or after a finished attempt, the effect leaves
        // without touching the attempted flag.
        if (
            !hasPermission ||
            noCameraState.isShown ||
            frontCaptureAttempted
        ) {
            return@LaunchedEffect
        }
        // Read the session data at run time; without it the front capture is kept.
        val enableDocumentSelfieMatch = DiditSdk.sessionStepData?.isDocumentSelfiePortraitMatchEnabled
            ?: true
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[DocumentCaptureScreen] selfieMatchEnabled=$enableDocumentSelfieMatch")
        }
        // With selfie match off, no front image is taken, but the attempt still counts as done so
        // the preview can start.
        if (!enableDocumentSelfieMatch) {
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[DocumentCaptureScreen] Front capture skipped (selfie match disabled)")
            }
        } else {
            val frontStartTimeMs = SystemClock.uptimeMillis()
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[DocumentCaptureScreen] Front camera capture starting at t=$frontStartTimeMs")
            }
            // isCameraActive requires the attempted flag, so the document preview is not composed
            // until this call returns and the front camera is released first.
            val frontResult = FrontCameraCapture.capture(context)
            frontCameraImage = frontResult.bitmap
            val frontElapsedMs = SystemClock.uptimeMillis() - frontStartTimeMs
            if (SdkLogger.isEnabled) {
                Log.i(
                    "DiditSDK",
                    "[DocumentCaptureScreen] Front camera capture finished after ${frontElapsedMs}ms " +
                        "(image=${frontCameraImage != null})",
                )
            }
            if (frontCameraImage != null) {
                if (SdkLogger.isEnabled) {
                    Log.d("DiditSDK", "[DocumentCaptureScreen] Front camera selfie captured for anti-spoofing")
                }
                // A success that needed retries is still logged, with its attempt count and
                // elapsed time.
                if (frontResult.recoveredAfterRetry) {
                    EventService.cameraErrorLog(
                        errorType = "FRONT_CAMERA_SELFIE_RECOVERED_AFTER_RETRY",
                        step = step,
                        component = SessionEventComponent.DOCUMENT_CAMERA,
                        message = "Front camera selfie capture succeeded after retry",
                        metadata = mapOf(
                            "source" to "FrontCameraCapture.capture",
                            "selfie_match_enabled" to true,
                            "attempts" to frontResult.attempts,
                            "elapsed_ms" to frontResult.elapsedMs,
                        ),
                    )
                }
            } else {
                // A result with no failure reason is reported as UNEXPECTED_EXCEPTION. Either way
                // the step continues without a front image.
                val failureReason = frontResult.failure ?: FrontCaptureFailure.UNEXPECTED_EXCEPTION
                EventService.cameraErrorLog(
                    errorType = frontResult.reportedErrorCode,
                    step = step,
                    component = SessionEventComponent.DOCUMENT_CAMERA,
                    message = "Front camera selfie capture returned null",
                    metadata = mapOf(
                        "source" to "FrontCameraCapture.capture",
                        "selfie_match_enabled" to true,
                        "continued_without_front_image" to true,
                        "failure_reason" to failureReason.wireValue,
                        "attempts" to frontResult.attempts,
                        "elapsed_ms" to frontResult.elapsedMs,
                    ),
                )
            }
        }
        // Set on every path that gets past the guard, including the skip, which enables the
        // preview.
        frontCaptureAttempted = true
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[DocumentCaptureScreen] frontCaptureAttempted flipped to true")
        }
    }

    // Tells the detector the document kind before frames arrive; it is reapplied only when the
    // type or side changes.
    LaunchedEffect(isPassport, side) {
        detectionManager.isPassport = isPassport
        detectionManager.isBackSide = side == DocumentCaptureSide.BACK
    }

    LaunchedEffect(cameraManager, cameraRestartKey, side) {
        // Reinstalled on each camera, restart or side change, so the callback calls triggerCapture
        // with the current camera manager. Its last argument marks it as an auto capture.
        detectionManager.onAutoCapture = {
            triggerCapture(
                cameraManager,
                detectionManager,
                recorder,
                step,
                side,
                cameraSwitch,
                isCameraReadyState,
                recorderAllowsCaptureState,
                isCapturingState,
                capturedImageState,
                consecutiveEmptySegmentCapturesState,
                cameraRestartKeyState,
                onCaptureForReview,
                uploadManager,
                type,
                country,
                scope,
                frontCameraImageState,
                true,
            )
        }
    }

    // Once the first frame arrives: start recording, route frames to the recorder and the
    // detector, and initialise detection (falling back to manual capture when unavailable).
    LaunchedEffect(cameraManager, cameraRestartKey, side, isCameraReady) {
        // Does nothing until the first frame arrives. Because the effect is keyed on readiness, it
        // runs again once the flag turns true.
        if (!isCameraReady) return@LaunchedEffect
        // Reports the start to the switch state, which ends an in-progress switch and stops the 3
        // s failure timer through its isSwitching key.
        cameraSwitch.onStarted()
        launch {
            // This child coroutine lives only as long as this run of the effect. It shows the
            // manual button on a detector error flagged as manual fallback, unless a capture is
            // running or a shot is waiting.
            detectionManager.state.collect { state ->
                if (
                    state is DetectionState.Error &&
                    state.fallbackToManual &&
                    !isCapturing &&
                    capturedImage == null
                ) {
                    showManualButton = true
                }
            }
        }
        // Recording is not restarted while a capture is running.
        if (!isCapturing) {
            recorder.start()
        }
        // Every frame goes to the recorder first and then to the detector. The first frame also
        // unlocks the back-side shutter.
        cameraManager.frameHandler = { bitmap, timestamp, xRatio, yRatio, rotation ->
            recorder.processFrame(bitmap)
            if (!recorderAllowsCapture) {
                recorderAllowsCapture = true
            }
            detectionManager.processFrame(bitmap, timestamp, xRatio, yRatio, rotation)
        }
        // Enabled only after the handler is installed; triggerCapture turns it off while it
        // captures.
        cameraManager.isFrameProcessingEnabled = true
        // The flag is also set from a child coroutine, so it turns true right after this effect
        // runs even if the frame handler has not been called yet.
        if (!recorderAllowsCapture) {
            launch {
                recorderAllowsCapture = true
            }
        }
        // Called after frames are routed, so the detector can begin from the first frame after
        // initialization.
        detectionManager.initialize(context)
        if (detectionManager.isAutoDetectionEnabled) {
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[DocumentCaptureScreen] Auto-detection enabled")
            }
        } else {
            // With auto-detection off the shutter is the only way to capture, unless a shot is
            // already taken or a capture is running.
            if (!isCapturing && capturedImage == null) {
                showManualButton = true
            }
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[DocumentCaptureScreen] Manual capture mode (video recording active)")
            }
            // A reason is present only when auto-detection failed to initialize, and it is sent
            // with the device API level.
            val autoDetectionFailureReason = detectionManager.autoDetectionFailureReason
            if (autoDetectionFailureReason != null) {
                EventService.cameraErrorLog(
                    errorType = "WORKER_SERVICE_ERROR",
                    step = step,
                    component = SessionEventComponent.DOCUMENT_CAMERA,
                    message = autoDetectionFailureReason,
                    metadata = mapOf("api_level" to Build.VERSION.SDK_INT),
                )
            }
        }
    }

    // All three conditions gate the preview, the overlays and the upload sheet.
    val isCameraActive = hasPermission && frontCaptureAttempted && !noCameraState.isShown
    // The id and retry-count pair acts as a key, so picking another camera or retrying from the
    // card starts stall tracking over. The lambdas, in order, stop the session, bump the restart
    // key, give up and log each recovery attempt.
    CameraStallRecovery(
        isCameraActive,
        isCameraReadyState,
        cameraRestartKey,
        (selectedCamera?.id) to noCameraState.retries,
        "DocumentCaptureScreen",
        { cameraManager.stopSession() },
        { cameraRestartKey++ },
        { attempts: Int ->
            if (SdkLogger.isEnabled) {
                Log.w(
                    "DiditSDK",
                    "[DocumentCaptureScreen] Camera stalled on $side ($step) after $attempts attempts",
                )
            }
            // Giving up stops the session and shows the no-camera card, which makes isCameraActive
            // false and removes the preview.
            cameraManager.stopSession()
            noCameraState.isShown = true
        },
        { attempt: Int ->
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[DocumentCaptureScreen] Camera stall recovery attempt $attempt on $side ($step)")
            }
        },
    )

    // The recorder and the detector are cleaned up only when the screen leaves composition, not on
    // camera changes.
    DisposableEffect(Unit) {
        onDispose {
            recorder.cleanup()
            detectionManager.cleanup()
        }
    }

    // Each replaced CameraManager, and the last one when the screen leaves, has its session
    // stopped.
    DisposableEffect(cameraManager) {
        onDispose {
            cameraManager.stopSession()
        }
    }

    Box(modifier = modifier.fillMaxSize().background(Color.Black)) {
        if (isCameraActive) {
            // Changing the restart key disposes this preview and composes a new one bound to the
            // current manager.
            key(cameraRestartKey) {
                CameraPreview(
                    cameraManager,
                    Modifier.fillMaxSize(),
                    onError = { error ->
                        if (SdkLogger.isEnabled) {
                            Log.e("DiditSDK", "[DocumentCaptureScreen] Camera error on $side ($step): $error")
                        }
                        if (cameraSwitch.isSwitching) {
                            cameraSwitchFailed(
                                cameraSwitch,
                                step,
                                cameraManager,
                                recorder,
                                detectionManager,
                                capturedImageState,
                                isCapturingState,
                                showManualButtonState,
                                cameraRestartKeyState,
                            )
                        }
                    },
                )
            }
            // Both overlays draw a snapshot while a zoom change or a camera switch is in progress,
            // so there is no blank frame.
            ZoomSnapshotOverlay(zoomController.zoomSnapshot)
            ZoomSnapshotOverlay(cameraSwitch.snapshot)
            // Once a shot is taken, the full photo covers the preview, cropped to fill the screen.
            displayImage?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            if (isUploadIdle && capturedImage == null) {
                // The guide-frame callback stores the frame in the detector, and triggerCapture
                // later reads it for the crop and the corner check. The size callback gives the
                // view size needed to map that frame into photo coordinates.
                DocumentGuideOverlay(
                    isPassport,
                    side == DocumentCaptureSide.BACK,
                    detectionState,
                    closenessScore,
                    isScanning,
                    currentInstruction == InstructionMessage.MOVE_CLOSER ||
                        currentInstruction == InstructionMessage.MOVE_AWAY,
                    detectionManager.isAutoDetectionEnabled,
                    { guideFrame -> detectionManager.guideFrame = guideFrame },
                    Modifier.fillMaxSize().onSizeChanged { size ->
                        detectionManager.viewWidth = size.width.toFloat()
                        // Both sizes are stored as floats for the crop math in
                        // ImageProcessor.cropToGuideFrame.
                        detectionManager.viewHeight = size.height.toFloat()
                    },
                )
            }
            if (isUploadIdle && capturedImage == null) {
                // The top bar, the hint and the controls are shown only while no upload runs and
                // no shot is waiting.
                Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
                    SandboxBanner(forceDark = true)
                    SandboxScanningNotice()
                    TopBar(
                        side,
                        country,
                        type,
                        onBack,
                        isBackEnabled,
                        onClose,
                        isFlashEnabled,
                        hasFlashUnit,
                        { cameraManager.toggleTorch() },
                    )
                    Spacer(Modifier.weight(1f))
                    // True only when the current detector state is an error flagged for manual
                    // fallback.
                    val fallbackToManual = (detectionState as? DetectionState.Error)?.fallbackToManual == true
                    // Computed on each recomposition from the same holders triggerCapture checks,
                    // so the button state matches the guard in triggerCapture.
                    val shutterReady = isShutterReady(
                        cameraSwitch,
                        isCameraReadyState,
                        recorderAllowsCaptureState,
                        isCapturingState,
                        capturedImageState,
                    )
                    // The first match wins. The switch notice beats everything, then the live
                    // detection instruction. The manual-capture wording appears only when the
                    // detector fell back to manual, the button shows and the shutter is ready.
                    // Everything else gets the side's generic instruction.
                    val hint = when {
                        cameraSwitch.showsNotice -> stringResource(R.string.didit_camera_switched_back)
                        detectionManager.isAutoDetectionEnabled ->
                            stringResource(side.detectionInstructionResId(currentInstruction, type))
                        fallbackToManual && showManualButton && shutterReady ->
                            stringResource(side.manualInstructionResId(type))
                        else -> stringResource(side.instructionResId(type))
                    }
                    // Only the switch notice and the detection instruction can set a non-neutral
                    // tone.
                    val hintTone = when {
                        cameraSwitch.showsNotice -> CameraHintTone.WARN
                        detectionManager.isAutoDetectionEnabled -> CameraHintTone.of(currentInstruction)
                        else -> CameraHintTone.NEUTRAL
                    }
                    // The shutter's enabled state follows shutterReady and its visibility follows
                    // showManualButton. The hint hides once the instruction is CAPTURED. Zoom is
                    // allowed only while no shot is waiting. The panel callback feeds
                    // showExitConfirmation, so an open sheet pauses detection through the
                    // SideEffect above.
                    BottomControls(
                        shutterReady,
                        showManualButton,
                        hint,
                        hintTone,
                        currentInstruction == InstructionMessage.CAPTURED,
                        if (configuration.showDocumentCameraSwitchButton && cameraSwitch.options.size > 1) {
                            cameraSwitch
                        } else {
                            null
                        },
                        { option ->
                            switchCamera(
                                cameraSwitch,
                                zoomController,
                                cameraManager,
                                recorder,
                                detectionManager,
                                capturedImageState,
                                isCapturingState,
                                showManualButtonState,
                                cameraRestartKeyState,
                                option,
                            )
                        },
                        {
                            // The same path as auto capture, marked manual by the last argument.
                            triggerCapture(
                                cameraManager,
                                detectionManager,
                                recorder,
                                step,
                                side,
                                cameraSwitch,
                                isCameraReadyState,
                                recorderAllowsCaptureState,
                                isCapturingState,
                                capturedImageState,
                                consecutiveEmptySegmentCapturesState,
                                cameraRestartKeyState,
                                onCaptureForReview,
                                uploadManager,
                                type,
                                country,
                                scope,
                                frontCameraImageState,
                                false,
                            )
                        },
                        if (showUploadInstead) onUploadInstead else null,
                        zoomController.zoomLevels,
                        zoomController.activeZoomLevel,
                        capturedImage == null,
                        zoomController::setZoomLevel,
                        Modifier.systemBarsPadding(),
                        { showExitConfirmation = it },
                    )
                }
            }
            // The first two callbacks reset the upload, the detector and the shot, then bump the
            // restart key to bring the camera back; the second also calls onNeedBack. The
            // completion and advance callbacks only reset the upload and the shot, because the
            // step is leaving. The cropped preview is shown when present.
            DocumentUploadStatusSheet(
                uploadStatus,
                {
                    uploadManager.reset()
                    detectionManager.reset()
                    capturedImage = null
                    // Without this bump the stopped camera session would not start again after a
                    // retake.
                    cameraRestartKey++
                },
                {
                    uploadManager.reset()
                    detectionManager.reset()
                    capturedImage = null
                    cameraRestartKey++
                    onNeedBack()
                },
                { response ->
                    uploadManager.reset()
                    capturedImage = null
                    onUploadComplete(response)
                },
                { currentStep ->
                    uploadManager.reset()
                    capturedImage = null
                    onAdvanced(currentStep)
                },
                { data ->
                    scope.launch { uploadManager.submitDataReview(data) }
                },
                displayPreview ?: displayImage,
            )
        } else if (noCameraState.isShown) {
            CameraCardScreen(
                CameraCard.NO_CAMERA,
                {
                    // Permissions are asked again only when the retry reports that a camera is now
                    // available.
                    if (noCameraState.retry(context)) {
                        launchNeededPermissions(false)
                    }
                },
                {},
                onBack,
                noCameraState.retries > 0,
            )
        } else if (hasRequestedPermission && !hasPermission) {
            CameraCardScreen(
                CameraCard.ACCESS_NEEDED,
                { launchNeededPermissions(true) },
                { openSystemSettings(context) },
                onBack,
            )
        } else if (!hasPermission) {
            // Shown while the first permission answer is pending.
            PermissionLoadingView()
        }
    }
}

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

/**
 * Registers a resume observer that marks the given permission state true once the camera
 * permission is held. It returns the dispose result that removes the observer again.
 */
private fun registerResumeObserver(
    lifecycleOwner: LifecycleOwner,
    hasCameraPermission: () -> Boolean,
    permissionAsked: androidx.compose.runtime.MutableState<Boolean>,
    disposableEffectScope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME &&
            isPermissionAsked(permissionAsked).not() && hasCameraPermission()
        ) {
            setPermissionAsked(permissionAsked, true)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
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


/**
 * A result map without a CAMERA entry is ignored. Otherwise it stores the grant, marks the preview
 * as shown and logs the permission answer. A denial also logs an error with the side.
 */
private fun onPermissionResult(
    step: SessionEventStep,
    side: DocumentCaptureSide,
    permissionAsked: androidx.compose.runtime.MutableState<Boolean>,
    cameraPreviewShown: androidx.compose.runtime.MutableState<Boolean>,
    permissions: Map<String, Boolean>,
) {
    val granted = permissions[Manifest.permission.CAMERA] ?: return
    setPermissionAsked(permissionAsked, granted)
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

/**
 * Camera is added when forced or when the stored flag is false; audio is added in video record
 * mode while not granted. An empty list launches nothing.
 */
private fun requestCameraPermissions(
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    videoRecordMode: Boolean,
    context: Context,
    permissionAsked: androidx.compose.runtime.MutableState<Boolean>,
    forceCameraRequest: Boolean,
) {
    val permissions = buildList {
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
    // The screen passes its manual-button state here, so a switch also hides the shutter until
    // detection reports manual fallback again.
    setCameraStarting(cameraStarting, false)
    // The screen passes its camera restart key as this counter, so the increment rebuilds the
    // preview and reruns the camera effects.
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
    // The snapshot is taken before the release, so the overlay shows the last frame of the old
    // camera while the new one starts.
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
    // The switch state decides whether this failure counts; if it does not, nothing is logged or
    // released.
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

/**
 * Every condition must hold. From the screen the arguments are the first-frame state, the recorder
 * flag, the capturing flag and the captured pair. For example, a back-side frame that has arrived
 * while no shot is waiting and no switch is running makes it true.
 */
private fun isShutterReady(
    cameraSwitchState: CameraSwitchState,
    hasFrameBeenProcessed: State<Boolean>,
    previewReady: androidx.compose.runtime.MutableState<Boolean>,
    captureInProgress: androidx.compose.runtime.MutableState<Boolean>,
    capturedPair: androidx.compose.runtime.MutableState<Pair<Bitmap, Bitmap>?>,
): Boolean =
    isFrameProcessed(hasFrameBeenProcessed) && isPreviewReady(previewReady) && !isCaptureInProgress(
        captureInProgress
    ) && getCapturedPair(capturedPair) == null && !cameraSwitchState.isSwitching

/**
 * Takes a photo and collects the recorded video segments.
 *
 * Does nothing unless [isShutterReady]: a frame has been processed, the preview is ready, no
 * capture is running or waiting for review, and no camera switch is in progress.
 */
internal fun triggerCapture(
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

    if (SdkLogger.isEnabled) Log.i(
        DOCUMENT_CAPTURE_SCREEN_TAG,
        "$SCREEN ${if (isAutoCapture) "Auto" else "Manual"} capture triggered"
    )

    // Set right after the guard, so a second trigger in the meantime, such as a manual tap racing
    // an auto capture, fails the guard and returns.
    setCaptureInProgress(captureInProgress, true)
    // Frames stop reaching the recorder and the detector while the photo is taken.
    cameraManager.isFrameProcessingEnabled = false

    if (isAutoCapture) {
        detectionManager.handleManualCapture()
    }

    // Read each recorded segment into memory and delete its file; no segments at all gives null.
    val byteArrays = videoSegmentRecorder.stop()
        .mapNotNull { file ->
            try {
                // The file is deleted only after a successful read; when reading fails the segment
                // is dropped and the file is left in place.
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
        // Example: the first empty capture makes the count 1 and restarts; the next empty capture
        // in a row makes it 2 and goes on with an empty video list.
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
        // The restart path frees the capture flag, resets the detector and bumps the counter
        // passed in, which the screen supplies as its restart key, so recording starts again on
        // the next first frame.
        if (!continuePhotoOnly) {
            setCaptureInProgress(captureInProgress, false)
            detectionManager.reset()
            setSwitchAttempts(switchAttempts, getSwitchAttempts(switchAttempts) + 1)
            return
        }
    } else {
        // Any capture with segments clears the streak, so a later empty capture restarts the
        // camera again first.
        setEmptySegmentCount(emptySegmentCount, 0)
    }
    val videoBlobs = byteArrays ?: emptyList()

    // Guide frame in view coordinates, used for the crop and the corner check.
    val displayCrop =
        RectF(detectionManager.guideFrame)

    // Read before the asynchronous photo call, so the crop uses the view size from when the
    // capture was triggered.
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
            // Setting the pair hides the guide and the controls and blocks the shutter until the
            // upload sheet clears it.
            setCapturedPair(capturedPair, bitmap to croppedBitmap)

            // The camera and the detector stop once a shot exists; a retake brings them back
            // through the restart key.
            cameraManager.stopSession()
            detectionManager.cleanup()

            val isFront = side == DocumentCaptureSide.FRONT

            // The hash is taken over these compressed bytes, and the same bytes go to the capture
            // event and, on review, into captureData.
            val fullImageBytes = ImageProcessor.compressToJpeg(bitmap, quality = 50)
            val fullImageSha = EventService.sha256Hash(fullImageBytes)

            EventService.documentCaptured(
                isFrontSide = isFront,
                imageData = fullImageBytes,
                fileHash = fullImageSha,
            )

            // Missing session data means no review screen, so the shot is uploaded directly.
            val showReview = DiditSdk.sessionStepData?.isImageCaptureReviewScreenEnabled ?: false
            if (showReview) {
                // Hand the shot to the review screen instead of uploading it now.
                onCaptureResult(
                    CapturedDocument(
                        image = bitmap,
                        displayImage = croppedBitmap,
                        frontCameraImage = rawBitmapHolder.value,
                        videoSegments = videoBlobs,
                        captureData = fullImageBytes,
                        fileHash = fullImageSha,
                        cornersVisible = cornersVisibleAtCapture,
                    )
                )
            } else {
                // No review — upload right away.
                val uploadContext = uploadManager.resolveDocumentContext(
                    documentType = documentType,
                    countryCode = selectedCountry?.code,
                    step = step,
                    source = "DocumentCaptureScreen.triggerCapture",
                ) ?: return@capturePhoto

                // Runs in the screen's scope, so leaving the screen cancels an upload that has not
                // finished.
                scope.launch {
                    uploadCapturedDocument(
                        manager = uploadManager,
                        bitmap = bitmap,
                        uploadContext = uploadContext,
                        side = side,
                        capturedVideoSegments = videoBlobs,
                        frontCameraImage = rawBitmapHolder,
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
            // The capture flag was already cleared at the top of the callback; the reset and the
            // restart-key bump bring frames and recording back.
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
    // The no-camera card is shown only when the manager's last error is classed as unavailable;
    // other stalls are only logged.
    if (CameraManager.isUnavailableError(cameraManager.cameraError.value)) noCameraState.isShown = true
}

/**
 * Logs a preview that came back after a restart, with the attempt number; the maximum sent is the
 * fixed value 3.
 */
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

/**
 * Logs the setup exception with its class and side, then hands off to cameraSwitchFailed, which
 * acts only when the switch state accepts the failure.
 */
internal fun onCameraSetupError(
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

// Draws an optional country flag and a document type label side by side in a row.
@Composable
internal fun DocumentInfoBadge(
    country: Country?,
    type: DocumentType?,
    countryCode: String? = null,
    modifier: Modifier = Modifier,
) {
    // With neither a country nor a type nothing is drawn, not even an empty row.
    if (country == null && type == null) return

    val context = LocalContext.current

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (country != null) {
            // The flag is fetched by the country's code, independent of the countryCode parameter.
            RemoteFlagView(countryCode = country.code, modifier = Modifier.size(20.dp))
        }
        if (type != null) {
            // The key is null exactly when countryCode is null. For example, country code "fr" gives
            // "FR_" followed by the type's name.
            val key = countryCode?.uppercase()?.let { "${it}_${type.name}" }
            // The localized name is used only when a country code is given and it differs from the
            // default displayName. Otherwise the label falls back to the type's string resource.
            val applied = key != null
                    && type.displayName(countryCode, context) != type.displayName
            // displayName is called a second time here rather than reusing the value computed for
            // the check.
            val label = if (applied) type.displayName(countryCode, context) else stringResource(type.stringResId)
            Text(
                text = label,
                color = Color.White.copy(alpha = 0.72f),
                style = FlowType.input.copy(fontSize = 22.sp),
            )
        }
    }
}

/**
 * Stacks the hint pill, the zoom control and the control row vertically, and opens the tips sheet
 * or the camera-switch sheet from the side buttons.
 */
@Composable
fun BottomControls(
    enabled: Boolean,
    showShutter: Boolean,
    instructionText: String,
    hintTone: CameraHintTone,
    hidden: Boolean = false,
    switchState: CameraSwitchState?,
    onSwitchCamera: (CameraOption) -> Unit,
    onCapture: () -> Unit,
    onHelp: (() -> Unit)?,
    zoomLevels: List<Double>,
    selectedZoom: Double?,
    zoomEnabled: Boolean,
    onZoomLevelChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
    onPanelVisibilityChange: (Boolean) -> Unit = {},
) {
    var showTips by remember { mutableStateOf(false) }
    var showCamera by remember { mutableStateOf(false) }
    // True while the tips sheet or the camera-switch sheet is open.
    val panelVisible = showTips || showCamera && switchState != null
    // Reports each visibility change to the caller; on dispose it reports false, so the caller is
    // not left thinking a panel is open.
    DisposableEffect(panelVisible) {
        onPanelVisibilityChange(panelVisible)
        onDispose { onPanelVisibilityChange(false) }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
    ) {
        // The pill background depends only on the tone.
        val hintBg = when (hintTone) {
            CameraHintTone.WARN -> Color(0xEB9A5200)
            CameraHintTone.NEUTRAL -> Color(0xC7141416)
        }
        // When hidden the pill keeps its layout space but is fully transparent and has no
        // semantics, so screen readers skip it. The polite live region announces text changes
        // otherwise.
        Row(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .alpha(if (hidden) 0f else 1f)
                .then(
                    if (hidden) Modifier.clearAndSetSemantics {}
                    else Modifier,
                )
                .heightIn(min = 40.dp)
                .clip(RoundedCornerShape(50))
                .background(hintBg)
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The alert icon appears for every tone except NEUTRAL.
            if (hintTone != CameraHintTone.NEUTRAL) {
                Icon(
                    painter = painterResource(
                        R.drawable.didit_ic_vf_alert,
                    ),
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(18.dp),
                )
            }
            Text(
                text = instructionText,
                color = Color.White,
                style = FlowType.check,
                textAlign = TextAlign.Center,
            )
        }

        // Shown only while zoomEnabled is true; taps are accepted only when the shutter is ready.
        CameraZoomControl(
            zoomLevels = zoomLevels,
            activeZoomLevel = selectedZoom,
            enabled = enabled,
            visible = zoomEnabled,
            onZoomLevelChange = onZoomLevelChange,
            modifier = Modifier.cameraZoomPillSpacing(),
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = CameraControlRow.minHeight)
                .padding(horizontal = CameraControlRow.sidePadding),
            verticalAlignment = Alignment.Top,
        ) {
            // The left slot keeps its fixed width even when empty, so the shutter stays centred
            // between equal weights.
            Box(
                modifier = Modifier.width(CameraControlRow.sideWidth),
                contentAlignment = Alignment.TopStart,
            ) {
                if (switchState != null) {
                    // Reports the panel as visible before the sheet opens, so detection is paused
                    // before the sheet appears.
                    CameraSideAction(
                        iconRes = R.drawable.didit_ic_vf_camera_switch,
                        label = stringResource(R.string.didit_camera_switch),
                        loading = switchState.isSwitching,
                        onClick = {
                            onPanelVisibilityChange(true)
                            showCamera = true
                        },
                    )
                }
            }
            Spacer(Modifier.weight(1f))
            // When the shutter is hidden a spacer of the same size keeps the row's layout
            // unchanged.
            if (showShutter) {
                Box(
                    modifier = Modifier
                        .size(CameraControlRow.shutter)
                        .clip(CircleShape)
                        .border(4.dp, Color.White.copy(alpha = if (enabled) 1f else 0.5f), CircleShape)
                        .clickable(
                            enabled = enabled,
                            role = Role.Button,
                            onClickLabel = stringResource(R.string.didit_doc_choice_take),
                            onClick = onCapture,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .size(60.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = if (enabled) 1f else 0.5f)),
                    )
                }
            } else {
                Spacer(Modifier.size(CameraControlRow.shutter))
            }
            Spacer(Modifier.weight(1f))
            CameraSideAction(
                iconRes = R.drawable.didit_ic_vf_help,
                label = stringResource(R.string.didit_doc_camera_tips),
                onClick = {
                    onPanelVisibilityChange(true)
                    showTips = true
                },
            )
        }
    }

    if (showTips) {
        // The extra action exists only when onHelp is given; it closes the tips sheet first and
        // then calls onHelp.
        CameraTipsSheet(
            tips = CameraTip.DOCUMENT,
            onDismiss = { showTips = false },
            actions = onHelp?.let { open ->
                { showTips = false; open() }
            },
        )
    }
    // The sheet needs a switch state as well, so it cannot open when switching is not offered.
    if (showCamera && switchState != null) {
        CameraSwitchSheet(
            options = switchState.options,
            selectedId = switchState.selected?.id,
            onSelected = onSwitchCamera,
            onDismiss = { showCamera = false },
        )
    }
}
