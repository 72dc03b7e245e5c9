/*
 * Provides the document-capture screen's top bar, its camera-permission waiting view, and many
 * small top-level helpers that read or write Compose state holders passed in by callers. The state
 * objects (MutableState, MutableIntState, State) are created elsewhere; these functions only read
 * or assign their values, so every caller sharing a holder sees the change. Tap captures reach
 * triggerCapture with isAutoCapture set to false. All four reset helpers reset the upload manager
 * and clear the captured bitmap pair before anything else. The public wrappers and private lambda
 * functions forward their arguments by position to TopBar, BottomControls, DocumentCaptureScreen,
 * DocumentInfoBadge or onCameraSetupError.
 */
@file:JvmName("DocumentCaptureScreenKt")
@file:JvmMultifileClass

package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.CapturedDocument
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.document.camera.CameraRoundButton
import me.didit.sdk.features.document.camera.CameraSwitchState
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.CameraCounterChip
import me.didit.sdk.ui.components.LocalFlowChrome
import me.didit.sdk.ui.theme.FlowType
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlin.Pair
import me.didit.sdk.core.ml.DetectionState
import me.didit.sdk.core.ml.InstructionMessage
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Tap captures always pass isAutoCapture as false; every other argument is forwarded unchanged to
 * triggerCapture.
 */
private fun captureOnTap(cameraManager: CameraManager, detectionManager: DocumentDetectionManager, videoSegmentRecorder: VideoSegmentRecorder, step: SessionEventStep, side: DocumentCaptureSide, cameraSwitchState: CameraSwitchState, hasFrameBeenProcessed: State<Boolean>, previewReady: MutableState<Boolean>, captureInProgress: MutableState<Boolean>, capturedPair: MutableState<Pair<Bitmap, Bitmap>?>, emptySegmentCount: MutableIntState, switchAttempts: MutableIntState, onCaptureResult: (CapturedDocument) -> Unit, uploadManager: DocumentUploadManager, documentType: DocumentType?, selectedCountry: Country?, scope: CoroutineScope, rawBitmapHolder: MutableState<Bitmap?>) {
    // Arguments pass by position, and several neighbours share a type: previewReady and
    // captureInProgress are both MutableState<Boolean>, and emptySegmentCount and switchAttempts
    // are both MutableIntState. Swapping either pair would still compile.
    triggerCapture(cameraManager, detectionManager, videoSegmentRecorder, step, side, cameraSwitchState, hasFrameBeenProcessed, previewReady, captureInProgress, capturedPair, emptySegmentCount, switchAttempts, onCaptureResult, uploadManager, documentType, selectedCountry, scope, rawBitmapHolder, isAutoCapture = false)
}

/**
 * Clears capture state, then runs [onComplete].
 */
private fun resetCaptureStateThen(uploadManager: DocumentUploadManager, detectionManager: DocumentDetectionManager, onComplete: () -> Unit, captureResult: MutableState<Pair<Bitmap, Bitmap>?>, retryKey: MutableIntState) {
    // The upload manager is reset first, so onComplete never runs while an earlier upload status
    // is still held.
    uploadManager.reset()
    // Null means no captured front/back bitmap pair. Anything reading this state sees the empty
    // case before the detection reset below.
    captureResult.value = null
    detectionManager.reset()
    // Each reset changes the counter, for example from 3 to 4. A reader of retryKey therefore sees
    // a new value even when every other piece of state ends up the same as before.
    retryKey.intValue++
    onComplete()
}

/**
 * Runs the same four steps in the same order as resetCaptureStateThen, but with no callback
 * afterwards.
 */
private fun resetCaptureState(uploadManager: DocumentUploadManager, detectionManager: DocumentDetectionManager, captureResult: MutableState<Pair<Bitmap, Bitmap>?>, retryKey: MutableIntState) {
    uploadManager.reset()
    captureResult.value = null
    detectionManager.reset()
    retryKey.intValue++
}

/**
 * Unlike the two resets above, this one leaves detectionManager and retryKey untouched. It clears
 * only the upload state and the captured pair, then passes the server's response to onCaptured.
 */
private fun resetCaptureStateWithResponse(uploadManager: DocumentUploadManager, captureResult: MutableState<Pair<Bitmap, Bitmap>?>, onCaptured: (NextStepResponse) -> Unit, response: NextStepResponse) {
    uploadManager.reset()
    captureResult.value = null
    onCaptured(response)
}

/**
 * Clears the same two pieces of state as resetCaptureStateWithResponse, then hands nextStep to
 * onNextStepReached. Detection state and retryKey are kept.
 */
private fun resetCaptureStateWithNextStep(uploadManager: DocumentUploadManager, captureResult: MutableState<Pair<Bitmap, Bitmap>?>, onNextStepReached: (SessionCurrentStep) -> Unit, nextStep: SessionCurrentStep) {
    uploadManager.reset()
    captureResult.value = null
    onNextStepReached(nextStep)
}

// Sends the user's corrections in the background.
private fun submitCorrections(scope: CoroutineScope, uploadManager: DocumentUploadManager, corrections: Map<String, String?>) {
    // The function returns before submitDataReview finishes. Nothing here catches a failure, so
    // any exception is handled by the scope's job and exception handler.
    scope.launch {
        uploadManager.submitDataReview(corrections)
    }
}

/**
 * Draws the capture header: a back or close button, an optional flash toggle, an optional repeat
 * counter, the side's title and a document badge. Clicks go straight to the given callbacks; the
 * bar keeps no state of its own.
 */
@Composable
internal fun TopBar(side: DocumentCaptureSide, country: Country?, docType: DocumentType?, onBack: () -> Unit, isBackEnabled: Boolean = true, onClose: (() -> Unit)? = null, isFlashEnabled: Boolean, showFlashButton: Boolean, onFlashToggle: () -> Unit, modifier: Modifier = Modifier) {
    // Four gaps of 4dp separate the controls row, the counter chip when present, the title and the
    // badge, all centred horizontally.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            Modifier.fillMaxWidth().height(56.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The close action is only used when going back is not possible; otherwise the back
            // action is shown.
            val closeAction = onClose.takeUnless { isBackEnabled }
            // Close is chosen only when back is disabled and onClose is non-null. For example,
            // isBackEnabled=false with onClose=null still shows the chevron and calls onBack.
            CameraRoundButton(
                onClick = closeAction ?: onBack,
                contentDescription = stringResource(
                    if (closeAction != null) R.string.didit_common_close else R.string.didit_common_go_back
                ),
            ) {
                // The icon follows the same closeAction test as the click handler and label, so
                // the picture always matches what the tap does.
                if (closeAction != null) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                        tint = Color.White
                    )
                } else {
                    Icon(
                        painter = painterResource(R.drawable.didit_ic_vf_chevron_left),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = Color.White
                    )
                }
            }
            // The weighted spacer takes all spare width, pushing the flash button to the row's
            // right edge.
            Spacer(modifier = Modifier.weight(1f))
            // When showFlashButton is false, no button is drawn and onFlashToggle cannot be
            // reached from this bar.
            if (showFlashButton) {
                CameraRoundButton(
                    onClick = onFlashToggle,
                    contentDescription = null,
                ) {
                    // On shows a yellow filled bolt; off shows a white slashed bolt.
                    val flashIconRes = if (isFlashEnabled) R.drawable.didit_ic_bolt_fill else R.drawable.didit_ic_bolt_slash
                    Icon(
                        painter = painterResource(id = flashIconRes),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = if (isFlashEnabled) Color.Yellow else Color.White
                    )
                }
            }
        }
        // The chrome comes from the composition local, so the counter depends on the enclosing
        // flow rather than on a parameter.
        val flowChrome = LocalFlowChrome.current
        // The chip is added only when repeatCounter is non-null. Otherwise the title follows the
        // row directly.
        flowChrome.repeatCounter?.let { counter ->
            CameraCounterChip(counter)
        }
        // The title resource depends on both the side and the document type, which may be null.
        Text(
            text = stringResource(side.titleResId(docType)),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = FlowType.title.copy(fontSize = 22.sp, lineHeight = 28.sp),
        )
        // The country's code is passed as the third argument; it is null when country is null.
        DocumentInfoBadge(country, docType, country?.code)
    }
}

// BottomControls
private fun bottomControlsLambda143(hasTriggered: MutableState<Boolean>) = hasTriggered.value

/**
 * Writing value triggers recomposition of anything that read hasTriggered.
 */
private fun bottomControlsLambda144(hasTriggered: MutableState<Boolean>, value: Boolean) {
    hasTriggered.value = value
}

/**
 * Same read as bottomControlsLambda143, for a second call site.
 */
private fun bottomControlsLambda146(hasTriggered: MutableState<Boolean>) = hasTriggered.value

/**
 * Same write as bottomControlsLambda144, for a second call site.
 */
private fun bottomControlsLambda147(hasTriggered: MutableState<Boolean>, value: Boolean) {
    hasTriggered.value = value
}

/**
 * Body of a DisposableEffect that applies the flash choice when the effect starts.
 */
private fun bottomControlsLambda150Lambda149(
    onToggle: (Boolean) -> Unit,
    isFlashOn: Boolean,
    scope: DisposableEffectScope
): DisposableEffectResult {
    onToggle(isFlashOn)
    // Disposal always turns the flash off, so it does not stay on once the effect is disposed.
    // When isFlashOn is true, onToggle is called first with true and later with false.
    return scope.onDispose { onToggle(false) }
}

private fun bottomControlsLambda169Lambda168Lambda167(
    onCapture: () -> Unit,
    hasCaptured: MutableState<Boolean>
): kotlin.Unit {
    // The captured flag is cleared before onCapture runs, so the capture callback starts from
    // false.
    bottomControlsLambda144(hasCaptured, false)
    onCapture()
    return kotlin.Unit
}

/**
 * Shows a 48dp spinner in the theme's button1 colour, with the permission-required text below at
 * 70% white, centred on the whole screen.
 */
@Composable
internal fun PermissionLoadingView() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(48.dp),
            color = ThemeManager.button1,
            strokeWidth = 3.dp
        )
        // Keeps the large spacing gap between the spinner and the text.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
        Text(
            text = stringResource(R.string.didit_camera_permission_required),
            color = Color.White.copy(alpha = 0.7f),
            textAlign = TextAlign.Center,
            style = FlowType.lede
        )
    }
}

// DocumentCaptureScreen
private fun documentCaptureScreenLambda15(backBitmap: MutableState<Bitmap?>, it: Bitmap?) {
    // Null is stored as it is, which clears the back bitmap.
    backBitmap.value = it
}

/**
 * Reading value inside composition or a snapshot observer subscribes that reader to later changes
 * of the flag.
 */
internal fun isFrameProcessed(hasFrameBeenProcessed: State<Boolean>): Boolean = hasFrameBeenProcessed.value

/**
 * Two identical reads of the timer flag, each serving its own call site.
 */
private fun documentCaptureScreenLambda30(shouldCaptureByTimer: State<Boolean>): Boolean = shouldCaptureByTimer.value

private fun documentCaptureScreenLambda31(shouldCaptureByTimer: State<Boolean>): Boolean = shouldCaptureByTimer.value

/**
 * These one-line readers unwrap the detection state, progress, auto-capture flag, instruction and
 * upload status for their call sites.
 */
private fun documentCaptureScreenLambda34(state: State<DetectionState>): DetectionState = state.value

private fun documentCaptureScreenLambda35(progress: State<Float>): Float = progress.value

private fun documentCaptureScreenLambda36(autoCaptured: State<Boolean>): Boolean = autoCaptured.value

private fun documentCaptureScreenLambda37(instruction: State<InstructionMessage>): InstructionMessage = instruction.value

private fun documentCaptureScreenLambda46(uploadStatusState: State<UploadStatusState>): UploadStatusState = uploadStatusState.value

/**
 * Null clears the captured bitmap pair.
 */
internal fun setCapturedPair(capturedPair: MutableState<Pair<Bitmap, Bitmap>?>, value: Pair<Bitmap, Bitmap>?) {
    capturedPair.value = value
}

/**
 * Assigns the value directly; no bound or sign check is made.
 */
internal fun setEmptySegmentCount(emptySegmentCount: MutableIntState, value: Int) {
    emptySegmentCount.intValue = value
}

/**
 * Same as setEmptySegmentCount, for the camera switch attempts.
 */
internal fun setSwitchAttempts(switchAttempts: MutableIntState, value: Int) {
    // Assigns the value directly, with no bound or sign check.
    switchAttempts.intValue = value
}

// Entry points forwarding to the capture screen lambdas and recomposition blocks
fun documentCaptureScreenLambda94(documentStep: SessionEventStep, side: DocumentCaptureSide, cameraState: CameraSwitchState,
                                  cameraManager: CameraManager, segmentRecorder: VideoSegmentRecorder, detectionManager: DocumentDetectionManager,
                                  isCapturing: MutableState<Pair<Bitmap, Bitmap>?>, hasCapturedBack: MutableState<Boolean>, hasCapturedFront: MutableState<Boolean>,
                                  isRobotImageErrorShow: MutableIntState, e: Exception) = onCameraSetupError(documentStep, side, cameraState, cameraManager, segmentRecorder, detectionManager, isCapturing, hasCapturedBack, hasCapturedFront, isRobotImageErrorShow, e)

/**
 * Public entry point for the private bottomControlsLambda172, keeping the same argument order.
 */
@Composable
fun bottomControlsLambda172Wrapper(isFrontCaptureOptional: Boolean, showTimerControl: Boolean, captureProgressText: String, captureInteractionTone: CameraHintTone,
                                   shouldShowRobotErrorImage: Boolean, activeCameraState: CameraSwitchState,
                                   onFlashToggle: (CameraOption) -> Unit, onClose: () -> Unit, onShowHelp: () -> Unit, items: List<Double>,
                                   progress: Double?, showProgress: Boolean, onSwitchCamera: (Any?) -> Unit, modifier: Modifier,
                                   onSkipRequested: (Any?) -> Unit) = bottomControlsLambda172(isFrontCaptureOptional, showTimerControl, captureProgressText, captureInteractionTone, shouldShowRobotErrorImage, activeCameraState, onFlashToggle, onClose, onShowHelp, items, progress, showProgress, onSwitchCamera, modifier, onSkipRequested)

/**
 * The shutter's tap capture: forwards every argument by position to triggerCapture, with
 * isAutoCapture false.
 */
fun documentCaptureScreenLambda105Wrapper(
    cameraManager: CameraManager,
    detectionManager: DocumentDetectionManager,
    segmentRecorder: VideoSegmentRecorder,
    documentStep: SessionEventStep,
    side: DocumentCaptureSide,
    cameraState: CameraSwitchState,
    isCameraReady: State<Boolean>,
    recorderAllowsCapture: MutableState<Boolean>,
    isCapturing: MutableState<Boolean>,
    capturedImages: MutableState<Pair<Bitmap, Bitmap>?>,
    emptySegmentCaptures: MutableIntState,
    cameraRestartKey: MutableIntState,
    onCaptureForReview: (CapturedDocument) -> Unit,
    uploadManager: DocumentUploadManager,
    type: DocumentType?,
    country: Country?,
    scope: CoroutineScope,
    frontCameraImage: MutableState<Bitmap?>,
) = triggerCapture(
    cameraManager,
    detectionManager,
    segmentRecorder,
    documentStep,
    side,
    cameraState,
    isCameraReady,
    recorderAllowsCapture,
    isCapturing,
    capturedImages,
    emptySegmentCaptures,
    cameraRestartKey,
    onCaptureForReview,
    uploadManager,
    type,
    country,
    scope,
    frontCameraImage,
    false,
)

/**
 * Public entry point for the private documentCaptureScreenLambda129, passing every argument
 * through in order.
 */
@Composable
fun documentCaptureScreenLambda129Wrapper(side: DocumentCaptureSide, country: Country, type: DocumentType, uploadManager: DocumentUploadManager, isLoading: Boolean, modifier: Modifier,
                                          onClose: () -> Unit, onFlip: () -> Unit, onCapture: (Any?) -> Unit,
                                          onHelp: (Any?) -> Unit, onResult: (Any?) -> Unit, onSkip: () -> Unit,
                                          showGuide: Boolean, onRetry: () -> Unit) = documentCaptureScreenLambda129(side, country, type, uploadManager, isLoading, modifier, onClose, onFlip, onCapture, onHelp, onResult, onSkip, showGuide, onRetry)

/**
 * Public entry point for topBarLambda133. The argument order must match it exactly, because
 * several neighbours share a type.
 */
@Composable
fun topBarLambda133Wrapper(side: DocumentCaptureSide, country: Country, documentType: DocumentType, onBack: () -> Unit, showFrontHint: Boolean, frontHintVisibility: () -> Unit, isFinalUploadDispatchInProgress: Boolean,
                           hasCaptured: Boolean, onInfo: () -> Unit, modifier: Modifier) = topBarLambda133(side, country, documentType, onBack, showFrontHint, frontHintVisibility, isFinalUploadDispatchInProgress, hasCaptured, onInfo, modifier)

// BottomControls
@Composable
private fun bottomControlsLambda172(isFrontCaptureOptional: Boolean, showTimerControl: Boolean, captureProgressText: String, captureInteractionTone: CameraHintTone,
                                    shouldShowRobotErrorImage: Boolean, activeCameraState: CameraSwitchState,
                                    onFlashToggle: (CameraOption) -> Unit, onClose: () -> Unit, onShowHelp: () -> Unit,
                                    items: List<Double>, progress: Double?, showProgress: Boolean,
                                    onSwitchCamera: (Any?) -> Unit, modifier: Modifier, onSkipRequested: (Any?) -> Unit) {
    // Arguments go by position to BottomControls, so their order here must match its parameter
    // list.
    BottomControls(
        isFrontCaptureOptional,
        showTimerControl,
        captureProgressText,
        captureInteractionTone,
        shouldShowRobotErrorImage,
        activeCameraState,
        onFlashToggle,
        onClose,
        onShowHelp,
        items,
        progress,
        showProgress,
        onSwitchCamera,
        modifier,
        onSkipRequested
    )
}

// DocumentCaptureScreen
@Composable
private fun documentCaptureScreenLambda129(side: DocumentCaptureSide, country: Country, type: DocumentType, uploadManager: DocumentUploadManager,
                                           isLoading: Boolean, modifier: Modifier, onClose: () -> Unit,
                                           onFlip: () -> Unit, onCapture: (Any?) -> Unit, onHelp: (Any?) -> Unit,
                                           onResult: (Any?) -> Unit, onSkip: () -> Unit, showGuide: Boolean, onRetry: () -> Unit) {
    // All fourteen arguments go by position to DocumentCaptureScreen.
    DocumentCaptureScreen(
        side,
        country,
        type,
        uploadManager,
        isLoading,
        modifier,
        onClose,
        onFlip,
        onCapture,
        onHelp,
        onResult,
        onSkip,
        showGuide,
        onRetry
    )
}

// DocumentInfoBadge
@Composable
private fun documentInfoBadgeLambda134(country: Country, documentType: DocumentType, captureSide: String, modifier: Modifier) {
    // Forwards to DocumentInfoBadge with an explicit modifier. TopBar's own call instead passes
    // the country code as the third argument.
    DocumentInfoBadge(country, documentType, captureSide, modifier)
}

// DocumentInfoBadge
@Composable
private fun documentInfoBadgeLambda139(country: Country, documentType: DocumentType, captureSide: String, modifier: Modifier) {
    // Same forwarding as documentInfoBadgeLambda134, for a separate call site.
    DocumentInfoBadge(country, documentType, captureSide, modifier)
}

// TopBar
@Composable
private fun topBarLambda133(side: DocumentCaptureSide, country: Country, documentType: DocumentType, onBack: () -> Unit,
                            showFrontHint: Boolean, frontHintVisibility: () -> Unit, isFinalUploadDispatchInProgress: Boolean,
                            hasCaptured: Boolean, onInfo: () -> Unit, modifier: Modifier) {
    // Arguments map by position onto TopBar: showFrontHint becomes isBackEnabled,
    // frontHintVisibility becomes onClose, isFinalUploadDispatchInProgress becomes isFlashEnabled,
    // hasCaptured becomes showFlashButton and onInfo becomes onFlashToggle.
    TopBar(side, country, documentType, onBack, showFrontHint, frontHintVisibility, isFinalUploadDispatchInProgress, hasCaptured, onInfo, modifier)
}
