@file:JvmName("DocumentCaptureScreenKt")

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
import me.didit.sdk.features.document.camera.CameraManager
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

/**
 * Tap captures always pass confirmOnlyNoCorrections as false; every other argument is forwarded
 * unchanged to triggerCapture.
 */
private fun captureOnTap(cameraManager: CameraManager, detectionManager: DocumentDetectionManager, recorder: VideoSegmentRecorder, idCapturedSteps: SessionEventStep, side: DocumentCaptureSide, cameraSwitchState: CameraSwitchState, isProcessingFrame: State<Boolean>, captureResult: MutableState<Pair<Bitmap, Bitmap>?>, errorMessage: MutableState<String?>, pendingCorrections: MutableState<Map<String, String?>?>, isBusy: MutableState<Boolean>, retryKey: MutableIntState, photoCount: MutableIntState, onCaptured: (NextStepResponse) -> Unit, uploadManager: DocumentUploadManager, docType: DocumentType, countryCode: Country?, scope: CoroutineScope, showDocumentInfo: MutableState<Boolean>) {
    triggerCapture(
        cameraManager = cameraManager,
        detectionManager = detectionManager,
        recorder = recorder,
        idCapturedSteps = idCapturedSteps,
        side = side,
        cameraSwitchState = cameraSwitchState,
        isProcessingFrame = isProcessingFrame,
        captureResult = captureResult,
        errorMessage = errorMessage,
        pendingCorrections = pendingCorrections,
        isBusy = isBusy,
        retryKey = retryKey,
        photoCount = photoCount,
        onCaptured = onCaptured,
        uploadManager = uploadManager,
        docType = docType,
        countryCode = countryCode,
        scope = scope,
        showDocumentInfo = showDocumentInfo,
        confirmOnlyNoCorrections = false)
}

/**
 * Clears capture state, then runs [onComplete].
 */
private fun resetCaptureStateThen(uploadManager: DocumentUploadManager, detectionManager: DocumentDetectionManager, onComplete: () -> Unit, captureResult: MutableState<Pair<Bitmap, Bitmap>?>, retryKey: MutableIntState) {
    // Order matters here: all state is cleared and retryKey advanced before onComplete runs, so
    // the callback never sees the old capture.
    uploadManager.reset()
    captureResult.value = null
    detectionManager.reset()
    // Each reset bumps retryKey by exactly one, e.g. 3 becomes 4, so anything keyed on it sees a
    // new value even when nothing else changed.
    retryKey.intValue++
    onComplete()
}

/**
 * Same steps as resetCaptureStateThen, minus the callback.
 */
private fun resetCaptureState(uploadManager: DocumentUploadManager, detectionManager: DocumentDetectionManager, captureResult: MutableState<Pair<Bitmap, Bitmap>?>, retryKey: MutableIntState) {
    uploadManager.reset()
    captureResult.value = null
    detectionManager.reset()
    retryKey.intValue++
}

/**
 * Unlike the full reset, this leaves the detection manager and retryKey untouched; only the upload
 * state and captured pair are cleared before the response is handed on.
 */
private fun resetCaptureStateWithResponse(uploadManager: DocumentUploadManager, captureResult: MutableState<Pair<Bitmap, Bitmap>?>, onCaptured: (NextStepResponse) -> Unit, response: NextStepResponse) {
    uploadManager.reset()
    captureResult.value = null
    onCaptured(response)
}

/**
 * Clears the upload state and captured pair before handing over the next step, so the callback
 * sees captureResult as null.
 */
private fun resetCaptureStateWithNextStep(uploadManager: DocumentUploadManager, captureResult: MutableState<Pair<Bitmap, Bitmap>?>, onNextStepReached: (SessionCurrentStep) -> Unit, nextStep: SessionCurrentStep) {
    uploadManager.reset()
    captureResult.value = null
    onNextStepReached(nextStep)
}

// Sends the user's corrections in the background.
private fun submitCorrections(scope: CoroutineScope, uploadManager: DocumentUploadManager, corrections: Map<String, String?>) {
    // This returns at once without waiting for the upload; the job lives in the given scope and is
    // cancelled with it.
    scope.launch {
        uploadManager.submitCorrections(corrections)
    }
}

@Composable
private fun TopBar(side: DocumentCaptureSide, countryCode: Country?, docType: DocumentType, onBack: () -> Unit, showCloseButton: Boolean = true, onClose: (() -> Unit)? = null, isFlashEnabled: Boolean, showFlashButton: Boolean, onFlashToggle: () -> Unit, modifier: Modifier = Modifier) {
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
            // The close action is only used when the flag is off; otherwise the back action is shown.
            val closeAction = onClose.takeUnless { showCloseButton }
            CameraRoundButton(
                onClick = closeAction ?: onBack,
                contentDescription = stringResource(
                    if (closeAction != null) R.string.didit_common_close else R.string.didit_common_go_back
                ),
            ) {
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
            // The weighted spacer pushes the flash button to the far end of the row.
            Spacer(modifier = Modifier.weight(1f))
            if (showFlashButton) {
                CameraRoundButton(
                    onClick = onFlashToggle,
                    contentDescription = null,
                ) {
                    // Icon and tint both follow isFlashEnabled, so the two stay in step.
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
        val flowChrome = LocalFlowChrome.current
        // The counter chip is drawn only when the flow provides a repeat counter.
        flowChrome.repeatCounter?.let { counter ->
            CameraCounterChip(counter)
        }
        Text(
            text = stringResource(side.titleResId(docType)),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = FlowType.title.copy(fontSize = 22.sp, lineHeight = 28.sp),
        )
        // With no country, both the country and its code are passed as null.
        DocumentInfoBadge(countryCode, docType, countryCode?.code)
    }
}
