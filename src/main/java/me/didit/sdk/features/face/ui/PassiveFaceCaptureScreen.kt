/*
 * Composes the passive selfie screen around one CameraManager, keyed by the chosen camera option,
 * and a detection manager, a video recorder and a PassiveCameraLifecycle that outlive camera
 * switches. Each preview frame goes through the manager's frameHandler into detection and then the
 * recording. A capture starts either from the detector's onAutoCapture or from the overlay
 * shutter, and both reach passiveFaceCapture. That function runs the PassiveCaptureRunner and
 * turns its CaptureEnd into screen state. A retake clears that state and bumps two counters: one
 * re-keys the preview and the other reloads detection. The coordinator's upload state drives the
 * frozen frame, the status sheet and the consent hand-off.
 */
package me.didit.sdk.features.face.ui

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.foundation.Image
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.ml.VideoSegmentProfile
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.CaptureCrashMarker
import me.didit.sdk.core.utils.openSystemSettings
import me.didit.sdk.features.document.camera.CameraChoiceKind
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraPreview
import me.didit.sdk.features.document.camera.CameraSwitchSheet
import me.didit.sdk.features.document.camera.CameraSwitchState
import me.didit.sdk.features.document.camera.rememberCameraZoomController
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.FacePassiveEvents
import me.didit.sdk.features.face.components.FaceFrameOverlay
import me.didit.sdk.features.face.components.faceOvalBounds
import me.didit.sdk.features.face.detection.FaceDetectionManager
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.ui.components.CameraCard
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.flow.ErrorConfig

/**
 * The passive selfie camera: asks for the camera, streams the front camera into face detection
 * and the liveness recording, captures automatically once the detector latches (or on the shutter
 * when detection is unavailable), and shows the upload status until the backend answers.
 * A denied permission shows the settings card; a camera that never paints shows the retry card.
 */
@Composable
internal fun PassiveFaceCaptureScreen(
    coordinator: FaceCoordinator,
    currentStep: Int,
    totalSteps: Int,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // With no SDK configuration set, the defaults are used; config also keys the camera switch
    // slot built further down.
    val config = DiditSdk.configuration ?: Configuration.DEFAULT

    // Remembered without a key, so the switch state and its options persist while the
    // CameraManager below is rebuilt for each new selection.
    val cameraSwitch = remember { CameraSwitchState(CameraChoiceKind.LIVENESS) }
    // A new camera choice builds a new manager; everything bound to the camera follows it.
    val selected = cameraSwitch.selected
    // Until the options load, selected is null, so the manager is built on the default front
    // camera with isFrontCamera true. Loading or picking an option with a different id builds a
    // fresh manager, and the runner and frame-handler effect keyed on it follow.
    val cameraManager = remember(selected?.id) {
        CameraManager(
            context,
            selected?.selector ?: CameraSelector.DEFAULT_FRONT_CAMERA,
            isFrontCamera = selected?.isFront ?: true,
            physicalCameraId = selected?.physicalCameraId,
            faceStream = true,
        )
    }
    val zoomController = rememberCameraZoomController(cameraManager)
    // Not keyed on the camera, so detection state survives a camera switch; only retake and a
    // no-photo resume reset it.
    val detectionManager = remember { FaceDetectionManager() }
    // Audio is recorded only when the session step data enables it; missing step data means video
    // without audio.
    val videoRecorder = remember {
        VideoSegmentRecorder(
            audioEnabled = DiditSdk.sessionStepData?.faceAudioRecordingEnabled ?: false,
            profile = VideoSegmentProfile.FACE,
        )
    }

    // True from the moment a capture starts until it ends without a photo or a retake runs; it
    // closes the shutter and disables zoom.
    val isCapturing = remember { mutableStateOf(false) }
    // Holds the preview bitmap grabbed at capture time; it is drawn over the preview only while
    // the upload state is not idle.
    val takenFrame = remember { mutableStateOf<Bitmap?>(null) }
    // Set by a preview error with no fallback camera, by the lifecycle's retry-card action, or by
    // a capture that ended with a camera issue.
    val showCameraIssue = remember { mutableStateOf(false) }
    val showCameraSheet = remember { mutableStateOf(false) }
    val cameraReady = remember { mutableStateOf(false) }
    // Bumped to restart the preview (playback retry, retake after the session was stopped).
    val attemptCount = remember { mutableIntStateOf(0) }
    // Bumped by a retake: the capture released the detector and stopped the watchdogs.
    val captureRound = remember { mutableIntStateOf(0) }
    // Becomes true once manualButtonDelay has passed after the camera became ready; nothing shown
    // resets it, so later retakes keep the shutter visible.
    var manualShutterDue by remember { mutableStateOf(false) }
    // Stays 0 until the first frame; the runner reads it through a lambda at run time, so it
    // always sees the latest timestamp.
    val cameraReadyAt = remember { mutableLongStateOf(0L) }
    // Seeded from the current authorization. permissionDenied uses rememberSaveable, so the
    // settings card survives recreation until ON_RESUME finds the camera allowed.
    var hasPermission by remember { mutableStateOf(CameraManager.isAuthorized(context)) }
    var permissionDenied by rememberSaveable { mutableStateOf(false) }
    // Both positions stay null until the header and the overlay controls are laid out;
    // faceOvalBounds receives them as they are.
    var topBarBottom by remember { mutableStateOf<Float?>(null) }
    var controlsTop by remember { mutableStateOf<Float?>(null) }

    // Kept as a State rather than a delegated value, so passiveFaceCapture reads the face-frame
    // flag at the moment it is called.
    val hasFaceFrame = cameraManager.hasFaceFrame.collectAsState()
    val firstFrame by cameraManager.isFirstFrameReceived.collectAsState()
    val instruction by detectionManager.currentInstruction.collectAsState()
    val isAuto by detectionManager.isAutoDetectionEnabled.collectAsState()
    val uploadState by coordinator.uploadManager.state.collectAsState()

    // Built once. Its actions close over attemptCount, showCameraIssue and the coordinator, so
    // restartCamera restarts the preview by bumping the CameraPreview key.
    val cameraLifecycle = remember {
        PassiveCameraLifecycle(
            scope,
            prefersFrontCamera = true,
            actions = object : PassiveCameraLifecycle.Actions {
                override suspend fun cameras() = CameraManager.availableCameraOptions(context)
                override fun restartCamera() { attemptCount.intValue += 1 }
                override fun showRetryCard(show: Boolean) { showCameraIssue.value = show }
                override fun timeOut() = coordinator.handleCameraStartFailure()
            },
        )
    }
    // Rebuilt for each camera manager. Both timestamps are passed as lambdas, so a running capture
    // reads their current values rather than those at construction.
    val runner = remember(cameraManager) {
        PassiveCaptureRunner(
            camera = cameraManager.asCaptureCamera(),
            recording = videoRecorder.asCaptureRecording(),
            detection = detectionManager,
            outputs = SdkCaptureOutputs(context, coordinator.uploadManager),
            retakes = coordinator.retakes,
            cameraReadyAtMs = { cameraReadyAt.longValue },
            stepStartedAtMs = { coordinator.stepStartedAtMs },
        )
    }

    // The result is reported as an event and then sets both flags together; only a denial is
    // forwarded to the camera lifecycle.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        EventService.cameraPermission(granted, SessionEventStep.FACE_PASSIVE_LIVENESS)
        hasPermission = granted
        permissionDenied = !granted
        if (!granted) cameraLifecycle.onPermissionDenied()
    }

    // Runs once: the request is made only when the camera is not already authorized, and the
    // lifecycle is told before the system dialog opens.
    LaunchedEffect(Unit) {
        if (!hasPermission) {
            cameraLifecycle.onPermissionRequested()
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Frames feed detection and the liveness recording while the manager lives.
    DisposableEffect(cameraManager) {
        // The handler ignores every argument but the bitmap. Each frame is offered to detection
        // first and then to the recorder.
        cameraManager.frameHandler = { bitmap, _, _, _, _ ->
            detectionManager.offerFrame(bitmap)
            videoRecorder.processFrame(bitmap)
        }
        // Processing is switched on only after the handler is in place. The returned disposable
        // runs when the manager changes or the screen leaves composition.
        cameraManager.isFrameProcessingEnabled = true
        CameraCleanupDisposable(cameraManager)
    }
    DisposableEffect(Unit) {
        // The marker is armed with the "face" tag and the session id, which may be null; the
        // paired disposable runs when the screen leaves composition.
        CaptureCrashMarker.arm(context, "face", DiditSdk.sessionStepData?.sessionId)
        CaptureCrashDisarmDisposable(context)
    }
    DisposableEffect(Unit) {
        // The first mount happens here; the captureRound effect mounts again only for rounds after
        // a retake, so round zero is not mounted twice.
        cameraLifecycle.onMount()
        PassiveCameraDisposable(cameraLifecycle, videoRecorder, detectionManager)
    }
    DisposableEffect(videoRecorder) {
        // A recording that cannot start is reported; the selfie goes on without video.
        videoRecorder.onStartError = FacePassiveEvents::recorderStartError
        VideoRecorderErrorDisposable(videoRecorder)
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // Detection is told whether the screen is in the foreground: active on resume,
                    // inactive on pause.
                    detectionManager.setScreenActive(true)
                    // Back from the settings with the camera allowed.
                    if (CameraManager.isAuthorized(context)) {
                        hasPermission = true
                        permissionDenied = false
                    }
                }
                Lifecycle.Event.ON_PAUSE -> detectionManager.setScreenActive(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // The auto capture always runs on the current camera.
    SideEffect {
        detectionManager.onAutoCapture = {
            startCameraCapture(
                detectionManager, cameraLifecycle, context, cameraManager, scope, isCapturing,
                hasFaceFrame, takenFrame, runner, coordinator, videoRecorder, showCameraIssue,
            )
        }
    }
    // Detection loads for each capture round; without its engine the shutter is the capture path.
    LaunchedEffect(captureRound.intValue) {
        // Round 0 is already mounted above; later rounds remount because the previous capture
        // stopped the lifecycle.
        if (captureRound.intValue > 0) cameraLifecycle.onMount()
        detectionManager.initialize(context)
        // Reads whether auto detection ended up enabled, and why not, only after initialize
        // returns, so the lifecycle can fall back to the shutter.
        cameraLifecycle.onDetectionSettled(
            detectionManager.isAutoDetectionEnabled.value,
            detectionManager.autoDetectionFailureReason,
        )
    }
    LaunchedEffect(Unit) {
        // Loads the options once and preselects the preferred front camera; load sets the
        // selection, which keys a new CameraManager.
        val cameras = CameraManager.availableCameraOptions(context)
        cameraSwitch.load(cameras, CameraManager.selectPreferredCameraOption(cameras, prefersFront = true))
    }
    LaunchedEffect(firstFrame) {
        // The effect re-runs whenever the flag changes. A new manager reporting false and later
        // true therefore triggers this block again.
        if (!firstFrame) return@LaunchedEffect
        cameraReady.value = true
        // elapsedRealtime is monotonic, so the ready timestamp is not affected by wall-clock
        // changes.
        cameraReadyAt.longValue = SystemClock.elapsedRealtime()
        cameraLifecycle.onFirstFrame()
        cameraSwitch.onStarted()
        // Recording starts only after the camera has actually painted a frame, and after the
        // lifecycle and switch are told.
        videoRecorder.start()
    }
    // With detection running, the shutter still appears after a while as the manual way out.
    LaunchedEffect(cameraReady.value) {
        if (!cameraReady.value) return@LaunchedEffect
        // Waits manualButtonDelay from when the camera became ready. If the ready flag changes
        // first, the effect is cancelled.
        delay(detectionManager.manualButtonDelay)
        manualShutterDue = true
    }
    LaunchedEffect(uploadState) {
        // Keyed on the upload state, so each transition into ConsentRequired hands control to the
        // coordinator once.
        if (uploadState is FaceUploadState.ConsentRequired) coordinator.requireConsent()
    }

    // Shared by the system back, the header and both problem cards. The lifecycle gets the loading
    // flag before the upload is reset and the coordinator navigates back.
    val goBack = {
        cameraLifecycle.onBack(isLoading = uploadState.isLoading)
        coordinator.uploadManager.reset()
        coordinator.goBack()
    }
    BackHandler(onBack = goBack)

    // The return below skips the whole camera UI, so with a denied permission only this card is
    // composed.
    if (permissionDenied) {
        SelfieCameraProblemScreen(
            card = CameraCard.ACCESS_NEEDED,
            currentFeatureIndex = currentStep + 1,
            totalFeatures = totalSteps,
            onRetry = { permissionLauncher.launch(Manifest.permission.CAMERA) },
            onOpenSettings = { openSystemSettings(context) },
            onBack = goBack,
        )
        return
    }

    val density = LocalDensity.current
    val cameraSwitchSlot = remember(config) { CameraSwitchSlot(config, cameraSwitch, isCapturing, showCameraSheet) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (hasPermission) {
            // attemptCount is the preview key, so each bump restarts the preview. The retry card
            // appears only when cameraSwitch.onFailed returns false.
            CameraPreview(
                cameraManager = cameraManager,
                modifier = Modifier.fillMaxSize(),
                key = attemptCount.intValue,
                onError = { if (!cameraSwitch.onFailed()) showCameraIssue.value = true },
            )
        }
        // The frame the capture froze stays up while the upload runs.
        takenFrame.value?.takeIf { uploadState.isNotIdle() }?.let {
            Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        val overlayInstruction = stringResource(instruction.stringRes)
        // For example, with auto on the shutter shows only after the delay, and with auto off it
        // shows as soon as the camera is ready. Progress is null without auto detection. A shutter
        // tap notifies detection and then captures with isAuto false.
        FaceFrameOverlay(
            instruction = overlayInstruction,
            framingState = instruction.framingState,
            isSuccess = isCapturing.value,
            captureProgress = detectionManager.progress.takeIf { isAuto },
            showCameraButton = cameraReady.value && (!isAuto || manualShutterDue),
            isCaptureDisabled = !FaceCaptureShutter.isOpen(hasFaceFrame.value, isCapturing.value),
            zoomLevels = zoomController.zoomLevels,
            activeZoomLevel = zoomController.activeZoomLevel,
            isZoomEnabled = !isCapturing.value,
            onZoomLevelChange = zoomController::setZoomLevel,
            cameraSwitchContent = { cameraSwitchSlot() },
            ovalBounds = with(density) { faceOvalBounds(controlsTop, topBarBottom) },
            onControlsTopChange = { controlsTop = it },
            onCapture = {
                detectionManager.handleManualCapture()
                passiveFaceCapture(
                    detectionManager, cameraLifecycle, context, cameraManager, scope, isCapturing,
                    hasFaceFrame, takenFrame, runner, coordinator, videoRecorder, showCameraIssue, false,
                )
            },
        )
        FeatureStepsHeader(
            step = currentStep + 1,
            totalSteps = totalSteps,
            onBack = goBack,
            modifier = Modifier.statusBarsPadding().onGloballyPositioned {
                // The header's bottom edge in parent pixels; faceOvalBounds turns it into the
                // oval's top limit under the current density.
                topBarBottom = it.positionInParent().y + it.size.height
            },
        )
        if (showCameraSheet.value) {
            // The current preview bitmap is captured before the switch begins, while the old
            // manager is still bound.
            CameraSwitchSheet(
                options = cameraSwitch.options,
                selectedId = cameraSwitch.selected?.id,
                onSelected = { cameraSwitch.begin(it, cameraManager.capturePreviewBitmap()) },
                onDismiss = { showCameraSheet.value = false },
            )
        }
        if (showCameraIssue.value) {
            // Chooses NO_CAMERA when the device reports no usable camera and BUSY otherwise; retry
            // hides the card before retaking.
            SelfieCameraProblemScreen(
                card = if (CameraManager.isCameraUnavailable(context)) CameraCard.NO_CAMERA else CameraCard.BUSY,
                currentFeatureIndex = currentStep + 1,
                totalFeatures = totalSteps,
                onRetry = {
                    showCameraIssue.value = false
                    retake(coordinator, detectionManager, isCapturing, takenFrame, attemptCount, captureRound)
                },
                onOpenSettings = { openSystemSettings(context) },
                onBack = goBack,
            )
        }
        // Retry while the upload is still checking arrival only re-awaits it; any other state
        // retakes. Dismiss reads the error message before reset clears it, then ends the step as
        // not retryable.
        FaceUploadStatusSheet(
            state = uploadState,
            onRetry = {
                if (uploadState is FaceUploadState.CheckingArrival) {
                    scope.launch { awaitUploadArrival(coordinator) }
                } else {
                    retake(coordinator, detectionManager, isCapturing, takenFrame, attemptCount, captureRound)
                }
            },
            onContinue = { coordinator.handleUploadSuccess(it) },
            onAdvanced = { coordinator.handleUploadContinue(it) },
            onDismiss = {
                val message = (uploadState as? FaceUploadState.Error)?.message
                coordinator.uploadManager.reset()
                coordinator.handleUploadFailure(ErrorConfig(description = message, isRetryable = false))
            },
            currentStep = currentStep + 1,
            totalSteps = totalSteps,
        )
    }
}

/** A fresh capture: the sheet closes, detection starts over and the camera (stopped by the capture) restarts. */
private fun retake(
    coordinator: FaceCoordinator,
    detectionManager: FaceDetectionManager,
    isCapturing: MutableState<Boolean>,
    takenFrame: MutableState<Bitmap?>,
    attemptCount: MutableIntState,
    captureRound: MutableIntState,
) {
    // The upload is reset first so the status sheet and frozen frame disappear, then detection,
    // frame and capture flag are cleared.
    coordinator.uploadManager.reset()
    detectionManager.reset()
    takenFrame.value = null
    isCapturing.value = false
    // attemptCount restarts the preview, and captureRound reruns detection loading and remounts
    // the lifecycle.
    attemptCount.intValue += 1
    captureRound.intValue += 1
}

/**
 * Takes one selfie when the shutter is open (a frame has arrived and no capture runs): freezes the
 * preview frame, runs [runner] and handles how the capture ended. A capture with no photo resumes
 * detection (auto) or shows the camera card (manual); a failed one offers a retake.
 */
internal fun passiveFaceCapture(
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
    isAuto: Boolean,
) {
    // isCapturing is set synchronously before the launch, so a second tap or an auto capture
    // racing a manual one returns here.
    if (!FaceCaptureShutter.isOpen(hasFaceFrame.value, isCapturing.value)) return
    isCapturing.value = true
    // The lifecycle is stopped before the frame is frozen and the runner starts.
    cameraLifecycle.stop()
    takenFrame.value = cameraManager.capturePreviewBitmap()
    scope.launch {
        // Runs in the screen's composition scope, so leaving the screen cancels the capture.
        when (runner.run(isAuto)) {
            // A decided capture leaves isCapturing set and the frame frozen; the upload state
            // drives the screen from here.
            CaptureEnd.DECIDED -> Unit
            CaptureEnd.NO_PHOTO_RESUME -> {
                // The capture stopped the recording; frames resume into a new one.
                takenFrame.value = null
                isCapturing.value = false
                // Detection starts over so the auto capture can trigger again on the resumed
                // frames.
                detectionManager.reset()
                videoRecorder.start()
            }
            CaptureEnd.NO_PHOTO_CAMERA_ISSUE -> {
                takenFrame.value = null
                isCapturing.value = false
                // The frozen frame is cleared and the shutter reopened before the camera card is
                // shown.
                showCameraIssue.value = true
            }
            // A capture that broke offers a retake through the status sheet.
            CaptureEnd.FAILED -> coordinator.uploadManager.requestRetake(
                context.getString(R.string.didit_face_upload_error),
            )
        }
    }
}
