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

private const val MAX_EMPTY_SEGMENT_CAPTURES_BEFORE_PHOTO_ONLY = 2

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
    val checkCameraPermission = {
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    }
    var hasPermission by remember { mutableStateOf(checkCameraPermission()) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Granting camera access in system settings does not return a launcher result. Re-checking on
    // every resume is what moves the screen off the access card. The check only flips false to
    // true, so a revocation is not picked up here.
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
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    var hasRequestedPermission by remember { mutableStateOf(false) }
    val noCameraState = remember { NoCameraState(CameraManager.isCameraUnavailable(context)) }
    val step = if (side == DocumentCaptureSide.FRONT) {
        SessionEventStep.DOCUMENT_CAPTURE_FRONT
    } else {
        SessionEventStep.DOCUMENT_CAPTURE_BACK
    }

    // Front camera image taken once on step entry, and whether that attempt already ran
    val frontCameraImageState = remember { mutableStateOf<Bitmap?>(null) }
    var frontCameraImage by frontCameraImageState
    var frontCaptureAttempted by remember { mutableStateOf(false) }

    val sessionData = DiditSdk.sessionStepData
    // Audio recording follows the session's document audio recording flag.
    val audioCaptureEnabled = sessionData?.documentAudioRecordingEnabled == true

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        hasPermission = result.values.all { it }
        // Marks that the dialog was answered. This lets a denial show the access-needed card
        // instead of the loading view.
        hasRequestedPermission = true
    }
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
    // Without an SDK configuration, the default configuration decides the preferred camera and the
    // switch button.
    val configuration = DiditSdk.configuration ?: Configuration.DEFAULT
    val preferFrontCamera = configuration.defaultDocumentCamera == CameraLens.FRONT
    val cameraSwitch = remember { CameraSwitchState(CameraChoiceKind.DOCUMENT) }
    LaunchedEffect(Unit) {
        val options = CameraManager.availableCameraOptions(context)
        // Takes the first option facing the configured way, else the first option. For options
        // [back, back] with front preferred, the first back camera is used. With no options, this
        // is null.
        val initial = options.firstOrNull { it.isFront == preferFrontCamera } ?: options.firstOrNull()
        cameraSwitch.load(options, initial)
    }
    val selectedCamera = cameraSwitch.selected
    // A new manager is built for each selected camera. With no selection yet, the default manager
    // is used. The DisposableEffect keyed on the manager stops the old session when it is
    // replaced.
    val cameraManager = remember(selectedCamera) {
        selectedCamera?.let {
            CameraManager(context, cameraSelector = it.selector, isFront = it.isFront, enableFrameAnalysis = true)
        } ?: CameraManager(context, enableFrameAnalysis = true)
    }
    val isFlashEnabled by cameraManager.isFlashEnabled.collectAsState()
    val hasFlashUnit by cameraManager.hasFlashUnit.collectAsState()
    val isCameraReadyState = cameraManager.isFirstFrameReceived.collectAsState()
    val isCameraReady by isCameraReadyState
    val zoomController = rememberCameraZoomController(cameraManager)
    // The recorder and the detector outlive camera switches and restarts. They are released only
    // when this screen leaves composition.
    val recorder = remember { VideoSegmentRecorder(audioCaptureEnabled) }
    val detectionManager = remember { DocumentDetectionManager() }
    val detectionState by detectionManager.state.collectAsState()
    val closenessScore by detectionManager.closenessScore.collectAsState()
    val isScanning by detectionManager.isScanning.collectAsState()
    val currentInstruction by detectionManager.currentInstruction.collectAsState()
    val showManualButtonState = remember { mutableStateOf(false) }
    var showManualButton by showManualButtonState

    // While the controls report an overlay or the SDK-level exit confirmation is shown,
    // detection is marked as covered.
    var showExitConfirmation by remember { mutableStateOf(false) }
    val isExitDialogShown = showExitConfirmation || LocalExitConfirmationShown.current
    // Runs after every composition, so the detector's covered flag follows the dialog state
    // without lagging behind it.
    SideEffect { detectionManager.isCovered = isExitDialogShown }

    // Upload status
    val uploadStatus by uploadManager.uploadStatus.collectAsState()

    // Block the system back gesture while an upload is in flight.
    val isUploadIdle = uploadStatus == UploadStatusState.Idle
    // Back is ignored while any upload status other than Idle is shown, or when the caller
    // disables it.
    BackHandler(enabled = isBackEnabled && isUploadIdle, onBack = onBack)
    CameraSystemBarOverride(hasPermission && isUploadIdle)

    val capturedImageState = remember { mutableStateOf<Pair<Bitmap, Bitmap?>?>(null) }
    var capturedImage by capturedImageState
    // The resized display bitmaps are rebuilt only when the captured pair changes. A null capture
    // yields (null, null).
    val (displayImage, displayPreview) = remember(capturedImage) {
        capturedImage?.let { (image, preview) ->
            ImageProcessor.resizeForDisplay(image).asImageBitmap() to
                preview?.let { ImageProcessor.resizeForDisplay(it).asImageBitmap() }
        } ?: (null to null)
    }
    val isCapturingState = remember { mutableStateOf(false) }
    val isCapturing by isCapturingState
    val cameraRestartKeyState = remember { mutableIntStateOf(0) }
    var cameraRestartKey by cameraRestartKeyState
    // Back-side captures wait for the recorder to receive a frame before the shutter is allowed.
    val recorderAllowsCaptureState = remember(cameraManager, cameraRestartKey, side) {
        mutableStateOf(side == DocumentCaptureSide.FRONT)
    }
    var recorderAllowsCapture by recorderAllowsCaptureState
    val consecutiveEmptySegmentCapturesState = remember { mutableIntStateOf(0) }

    // Each new switch attempt restarts the 3 s timer. Ending the switch cancels the wait, so only
    // a switch still pending with no first frame after 3 s counts as failed.
    LaunchedEffect(cameraSwitch.attempt, cameraSwitch.isSwitching) {
        if (!cameraSwitch.isSwitching) return@LaunchedEffect
        // If no frame arrives within 3 s after a switch, treat the switch as failed.
        delay(3000)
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
        if (cameraSwitch.showsNotice) {
            delay(4_000)
            cameraSwitch.hideNotice()
        }
    }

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
        if (!enableDocumentSelfieMatch) {
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[DocumentCaptureScreen] Front capture skipped (selfie match disabled)")
            }
        } else {
            val frontStartTimeMs = SystemClock.uptimeMillis()
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[DocumentCaptureScreen] Front camera capture starting at t=$frontStartTimeMs")
            }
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
        // This is set only after the capture path has finished or been skipped. If the effect is
        // cancelled before this line, for example by a permission or no-camera change, the next
        // run tries the front capture again.
        frontCaptureAttempted = true
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[DocumentCaptureScreen] frontCaptureAttempted flipped to true")
        }
    }

    LaunchedEffect(isPassport, side) {
        detectionManager.isPassport = isPassport
        detectionManager.isBackSide = side == DocumentCaptureSide.BACK
    }

    // Rebinds auto-capture to the current camera manager after every switch, restart or side
    // change, so the callback never captures through a manager that was replaced. Auto-capture
    // passes true and the shutter passes false.
    LaunchedEffect(cameraManager, cameraRestartKey, side) {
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
        // Nothing starts before the first frame. The effect runs again when readiness flips, and
        // after each restart or camera change.
        if (!isCameraReady) return@LaunchedEffect
        cameraSwitch.onStarted()
        // This collector is a child of the effect, so it is cancelled and restarted with the
        // effect's keys. An error that allows manual fallback only shows the button when no
        // capture is running or displayed.
        launch {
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
        // The recorder is not restarted while a capture is in flight.
        if (!isCapturing) {
            recorder.start()
        }
        // Frames go to the recorder before the detector. The first frame handled also lifts the
        // back-side capture block.
        cameraManager.frameHandler = { bitmap, timestamp, xRatio, yRatio, rotation ->
            recorder.processFrame(bitmap)
            if (!recorderAllowsCapture) {
                recorderAllowsCapture = true
            }
            detectionManager.processFrame(bitmap, timestamp, xRatio, yRatio, rotation)
        }
        cameraManager.setFrameProcessingEnabled(true)
        // Once the first frame is reported, the back-side block is lifted even if the frame
        // handler has not run yet.
        if (!recorderAllowsCapture) {
            launch {
                recorderAllowsCapture = true
            }
        }
        detectionManager.initialize(context)
        if (detectionManager.isAutoDetectionEnabled) {
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[DocumentCaptureScreen] Auto-detection enabled")
            }
        } else {
            // Without auto-detection the shutter becomes the only way to capture. It stays hidden
            // while a capture is running or shown.
            if (!isCapturing && capturedImage == null) {
                showManualButton = true
            }
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[DocumentCaptureScreen] Manual capture mode (video recording active)")
            }
            val autoDetectionFailureReason = detectionManager.autoDetectionFailureReason
            // A failure event is sent only when the detector reports a reason.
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

    // The preview, the stall recovery and every camera effect wait until the front capture has
    // been attempted. So the document camera does not open while the front camera capture for this
    // step is still pending, and it stays closed while the no-camera card is shown.
    val isCameraActive = hasPermission && frontCaptureAttempted && !noCameraState.isShown
    // The restart callback bumps cameraRestartKey. That re-keys the preview and the effects above.
    // Giving up stops the session and shows the no-camera card instead.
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
            cameraManager.stopSession()
            noCameraState.show()
        },
        { attempt: Int ->
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[DocumentCaptureScreen] Camera stall recovery attempt $attempt on $side ($step)")
            }
        },
    )

    DisposableEffect(Unit) {
        onDispose {
            recorder.cleanup()
            detectionManager.cleanup()
        }
    }

    DisposableEffect(cameraManager) {
        onDispose {
            cameraManager.stopSession()
        }
    }

    Box(modifier = modifier.fillMaxSize().background(Color.Black)) {
        if (isCameraActive) {
            // A new key discards and recreates the preview, which rebinds the camera after a
            // restart.
            key(cameraRestartKey) {
                CameraPreview(
                    cameraManager,
                    Modifier.fillMaxSize(),
                    onCameraError = { error ->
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
            ZoomSnapshotOverlay(zoomController.zoomSnapshot)
            ZoomSnapshotOverlay(cameraSwitch.snapshot)
            displayImage?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The guide and the controls are shown only while no upload is running and no captured
            // image is displayed.
            if (isUploadIdle && capturedImage == null) {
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
                        detectionManager.viewWidth = size.width
                        detectionManager.viewHeight = size.height
                    },
                )
            }
            if (isUploadIdle && capturedImage == null) {
                Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
                    SandboxBanner(overCamera = true)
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
                    val fallbackToManual = (detectionState as? DetectionState.Error)?.fallbackToManual == true
                    val shutterReady = isShutterReady(
                        cameraSwitch,
                        isCameraReadyState,
                        recorderAllowsCaptureState,
                        isCapturingState,
                        capturedImageState,
                    )
                    // Hint precedence: the switch notice first, then the live detection
                    // instruction, then the manual hint. The manual hint is used only when
                    // detection fell back, the button is visible and the shutter is ready.
                    val hint = when {
                        cameraSwitch.showsNotice -> stringResource(R.string.didit_camera_switched_back)
                        detectionManager.isAutoDetectionEnabled ->
                            stringResource(side.detectionInstructionResId(currentInstruction, type))
                        fallbackToManual && showManualButton && shutterReady ->
                            stringResource(side.manualInstructionResId(type))
                        else -> stringResource(side.instructionResId(type))
                    }
                    val hintTone = when {
                        cameraSwitch.showsNotice -> CameraHintTone.WARN
                        detectionManager.isAutoDetectionEnabled -> CameraHintTone.of(currentInstruction)
                        else -> CameraHintTone.NEUTRAL
                    }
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
            DocumentUploadStatusSheet(
                uploadStatus,
                {
                    // Retaking resets detection and bumps the restart key, so the camera reopens
                    // on a fresh session.
                    uploadManager.resetStatus()
                    detectionManager.reset()
                    capturedImage = null
                    cameraRestartKey++
                },
                {
                    uploadManager.resetStatus()
                    detectionManager.reset()
                    capturedImage = null
                    cameraRestartKey++
                    onNeedBack()
                },
                { response ->
                    uploadManager.resetStatus()
                    // The screen is left here, so only the captured image is cleared. The camera
                    // is not restarted.
                    capturedImage = null
                    onUploadComplete(response)
                },
                { currentStep ->
                    uploadManager.resetStatus()
                    capturedImage = null
                    onAdvanced(currentStep)
                },
                { data ->
                    scope.launch { uploadManager.retryUpload(data) }
                },
                displayPreview ?: displayImage,
            )
        } else if (noCameraState.isShown) {
            CameraCardScreen(
                CameraCard.NO_CAMERA,
                {
                    // Permissions are requested again only when the retry reports that the camera
                    // became usable.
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
            PermissionLoadingView()
        }
    }
}
