package me.didit.sdk.features.face.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import me.didit.sdk.DiditSdk
import me.didit.sdk.features.consent.ui.BiometricConsentScreen
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.FaceScreen
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.features.face.webview.ActiveLivenessWebView

/**
 * Face step composable.
 * Handles all face capture screens internally.
 *
 * Usage:
 * ```kotlin
 * FaceStepView(
 *     coordinator = faceCoordinator,
 *     currentStep = 2,
 *     totalSteps = 4,
 *     onClose = requestExit,
 *     isUploading = false
 * )
 * ```
 *
 * @param coordinator The face coordinator managing state and navigation
 * @param currentStep Current step number
 * @param totalSteps Total number of steps in the verification flow
 * @param onClose Optional callback for the close control, which leaves the verification
 * @param isUploading Whether to show upload status
 */
@Composable
internal fun FaceStepView(
    coordinator: FaceCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
    isUploading: Boolean = false
) {
    val context = LocalContext.current
    // These flows drive recomposition. The camera permission check is not state, so a later grant
    // redraws only when something else recomposes.
    val currentScreen by coordinator.currentScreen.collectAsState()
    val isActiveLivenessInProgress by coordinator.isActiveLivenessInProgress.collectAsState()
    val activeLivenessUrl by coordinator.activeLivenessUrl.collectAsState()

    // Get the audio_recording setting from session store
    val stepData = DiditSdk.sessionStepData
    // Audio recording stays off when there is no session step data or the flag is unset.
    val audioRecordingEnabled = stepData?.faceAudioRecordingEnabled ?: false

    // Check camera permission
    val hasCameraPermission = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED

    // Children are drawn in order, so the liveness WebView covers the current screen and the
    // upload sheet covers both.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Main content based on current screen
        when (currentScreen) {
            FaceScreen.CONSENT -> {
                // Continue and cancel go straight to the coordinator, which decides the next
                // screen.
                BiometricConsentScreen(
                    stepIndex = currentStep,
                    totalSteps = totalSteps,
                    onClose = onClose,
                    onGiven = coordinator::consentGiven,
                    onEnded = coordinator::consentEnded
                )
            }
            FaceScreen.INTRO -> {
                FaceIntroScreen(
                    coordinator = coordinator,
                    currentFeatureIndex = currentStep,
                    totalFeatures = totalSteps,
                    onClose = onClose,
                    onContinue = { coordinator.proceedFromIntro() }
                )
            }
            FaceScreen.CAPTURE -> {
                PassiveFaceCaptureScreen(
                    coordinator = coordinator,
                    currentStep = currentStep,
                    totalSteps = totalSteps
                )
            }
        }

        // Active liveness WebView (overlays on top when active)
        // Only show WebView if we have camera permission
        if (isActiveLivenessInProgress && hasCameraPermission) {
            // The WebView is shown only when liveness is in progress, camera permission is granted
            // and a URL is set; a null URL shows nothing.
            activeLivenessUrl?.let { url ->
                ActiveLivenessWebView(
                    url = url,
                    audioAllowed = audioRecordingEnabled,
                    onReady = { coordinator.onWebViewReady() },
                    onComplete = { coordinator.handleActiveLivenessComplete() },
                    onError = { code, message -> coordinator.handleActiveLivenessError(code, message) }
                )
            }
        }

        // Upload status sheet
        if (isUploading) {
            // The sheet is given a fixed Processing state, so its dismiss, retake and retry
            // callbacks do nothing here. It shows currentStep + 1, e.g. step 3 of 4 when this view
            // is at step 2.
            FaceUploadStatusSheet(
                state = FaceUploadState.Processing,
                onDismiss = {},
                onContinue = {},
                onRetry = {},
                currentStep = currentStep + 1,
                totalSteps = totalSteps
            )
        }
    }
}
