/*
 * Drives the document-verification step's UI from a coordinator's observable state. The current
 * screen, the selected country and document type, and the captured image are collected as Compose
 * state, so any change recomposes this view. Session settings decide which capture methods are
 * offered. A DocumentFlow with header actions and a StepProgress are published through composition
 * locals for the child screens. A when over the current screen picks one screen composable and
 * wires its callbacks back to coordinator methods, so navigation happens when the coordinator
 * changes currentScreen rather than inside this view.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import me.didit.sdk.DiditSdk
import me.didit.sdk.features.consent.ui.BiometricConsentScreen
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.DocumentScreen
import me.didit.sdk.features.document.components.DocumentFlow
import me.didit.sdk.features.document.components.LocalDocumentFlow
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.LocalStepProgress
import me.didit.sdk.ui.components.StepProgress

/**
 * Renders the document step's current screen, as reported by the [DocumentCoordinator].
 */
@Composable
internal fun DocumentStepView(
    coordinator: DocumentCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
    onComplete: () -> Unit,
) {
    // Each collectAsState subscription recomposes this view when the coordinator emits a new
    // value, so every derived value below is recomputed on navigation or on a selection change.
    val screen by coordinator.currentScreen.collectAsState()
    val selectedCountryCode by coordinator.selectedCountryCode.collectAsState()
    val selectedDocumentType by coordinator.selectedDocumentType.collectAsState()
    val capturedDocument by coordinator.capturedDocument.collectAsState()

    // Resolve the selected country code to a Country.
    val selectedCountry = remember(selectedCountryCode) { selectedCountryCode?.let { Country.from(it) } }

    // remember with no key reads DiditSdk.sessionStepData only once while this view stays
    // composed, so later changes to that value are not picked up until the view leaves and
    // re-enters composition.
    val sessionStepData = remember { DiditSdk.sessionStepData }
    // When the session data or its method list is null, the default is camera scan only, which
    // makes uploadAllowed false and scanAllowed true.
    val allowedMethods = sessionStepData?.imageCaptureMethodsAllowed
        ?: listOf(ImageCaptureMethod.CAMERA_SCAN)
    val uploadAllowed = ImageCaptureMethod.UPLOAD in allowedMethods
    val scanAllowed = ImageCaptureMethod.CAMERA_SCAN in allowedMethods

    // The upload link is offered only on the capture screens.
    val isCaptureScreen = screen == DocumentScreen.FRONT_SCAN ||
        screen == DocumentScreen.BACK_SCAN ||
        screen == DocumentScreen.FRONT_QUALITY_CHECK ||
        screen == DocumentScreen.BACK_QUALITY_CHECK

    // Allowed documents for the selected country, minus the current choice.
    val pickerDocuments = run {
        // Missing session data or no selected country yields an empty picker list before
        // documentsAllowed is read.
        val session = sessionStepData ?: return@run emptyList<DocumentType>()
        val countryCode = selectedCountryCode ?: return@run emptyList<DocumentType>()
        // A null anywhere in this chain falls back to an empty list. setOfNotNull drops a null
        // selection, so with no current type nothing is removed. With a passport selected, the
        // passport is excluded and the other enabled types for that country remain.
        session.documentsAllowed
            ?.enabledDocuments(countryCode, session.expectedDocumentTypes)
            ?.minus(setOfNotNull(selectedDocumentType))
            ?: emptyList()
    }

    // Header actions and document list for the active screen.
    val flow = DocumentFlow(
        documentType = selectedDocumentType,
        country = selectedCountry,
        chooseAnother = if (coordinator.canChooseAnother) coordinator::chooseAnotherDocument else null,
        changeCountry = if (coordinator.canChangeCountry) coordinator::changeCountry else null,
        uploadInstead = if (uploadAllowed && isCaptureScreen) coordinator::uploadInstead else null,
        otherDocuments = pickerDocuments,
    )

    // Each optional action in the flow is null when the coordinator disallows it, so child screens
    // can tell which controls to offer. uploadInstead also needs upload permission and a capture
    // or quality-check screen. StepProgress is 1-based: index 0 of 3 features shows as step 1 of
    // 3.
    CompositionLocalProvider(
        LocalStepProgress provides StepProgress(
            current = currentFeatureIndex + 1,
            total = totalFeatures,
            onClose = onClose,
        ),
        LocalDocumentFlow provides flow,
    ) {
        when (screen) {
            // Consent receives the zero-based index, unlike the other screens, which get
            // currentFeatureIndex + 1. Ending consent completes the whole step through the
            // coordinator.
            DocumentScreen.CONSENT -> BiometricConsentScreen(
                stepIndex = currentFeatureIndex,
                totalSteps = totalFeatures,
                onClose = onClose,
                onGiven = coordinator::consentGiven,
                onEnded = coordinator::complete,
            )
            // Only the selection screen gets the coordinator itself and onExit. The modifier is
            // forwarded here but not to the consent or get-ready screens.
            DocumentScreen.SELECT -> DocumentSelectionScreen(
                coordinator = coordinator,
                totalFeatures = totalFeatures,
                currentFeatureIndex = currentFeatureIndex,
                onClose = onClose,
                onExit = onExit,
                modifier = modifier,
            )
            // The header is built here rather than inside the screen, and its step number is
            // 1-based like StepProgress.
            DocumentScreen.GET_READY -> DocumentGetReadyScreen(
                header = {
                    FeatureStepsHeader(
                        step = currentFeatureIndex + 1,
                        totalSteps = totalFeatures,
                        // Back only when the coordinator allows going back.
                        onBack = if (coordinator.canGoBack) coordinator::goBack else null,
                        onClose = onClose,
                    )
                },
                onContinue = coordinator::getReadyDone,
            )
            // onNeedBack calls didCaptureFront, which tells the coordinator that a back side is
            // still required. Upload visibility checks uploadAllowed alone because this branch is
            // already a capture screen.
            DocumentScreen.FRONT_SCAN -> DocumentCaptureScreen(
                side = DocumentCaptureSide.FRONT,
                country = selectedCountry,
                type = selectedDocumentType,
                uploadManager = coordinator.uploadManager,
                showUploadInstead = uploadAllowed,
                modifier = modifier,
                onBack = { coordinator.goBack() },
                onUploadInstead = { coordinator.uploadInstead() },
                onCaptureForReview = coordinator::didCaptureForReview,
                onUploadComplete = { coordinator.complete(it) },
                onAdvanced = coordinator::complete,
                onNeedBack = coordinator::didCaptureFront,
                isBackEnabled = coordinator.canGoBack,
                onClose = onClose,
            )
            // Matches the front branch except for side and onNeedBack, because no further side is
            // captured after the back.
            DocumentScreen.BACK_SCAN -> DocumentCaptureScreen(
                side = DocumentCaptureSide.BACK,
                country = selectedCountry,
                type = selectedDocumentType,
                uploadManager = coordinator.uploadManager,
                showUploadInstead = uploadAllowed,
                modifier = modifier,
                onBack = { coordinator.goBack() },
                onUploadInstead = { coordinator.uploadInstead() },
                onCaptureForReview = coordinator::didCaptureForReview,
                onUploadComplete = { coordinator.complete(it) },
                onAdvanced = coordinator::complete,
                // After the back scan, reset the upload manager.
                onNeedBack = { coordinator.uploadManager.reset() },
                isBackEnabled = coordinator.canGoBack,
                onClose = onClose,
            )
            // Both quality-check screens share one branch, and the side is derived from which
            // screen is active.
            DocumentScreen.FRONT_QUALITY_CHECK,
            DocumentScreen.BACK_QUALITY_CHECK -> {
                val side = if (screen == DocumentScreen.FRONT_QUALITY_CHECK) {
                    DocumentCaptureSide.FRONT
                } else {
                    DocumentCaptureSide.BACK
                }
                // Copying the delegated state into a local val lets the null check smart-cast it
                // for the call below.
                val image = capturedDocument
                // LaunchedEffect(Unit) runs retryCapture once while this branch stays composed,
                // not on every recomposition. Calling it directly during composition would repeat
                // the side effect each time the view recomposes.
                if (image == null) {
                    // No captured document to review: return to the live capture.
                    LaunchedEffect(Unit) { coordinator.retryCapture() }
                } else {
                    DocumentQualityCheckScreen(
                        side = side,
                        capturedDocument = image,
                        country = selectedCountry,
                        type = selectedDocumentType,
                        uploadManager = coordinator.uploadManager,
                        currentStep = currentFeatureIndex + 1,
                        totalSteps = totalFeatures,
                        onClose = onClose,
                        modifier = modifier,
                        // Return to the live capture.
                        onRetry = { coordinator.retryCapture() },
                        onUploadComplete = { coordinator.complete(it) },
                        onAdvanced = coordinator::complete,
                        onNeedBack = {
                            if (side == DocumentCaptureSide.FRONT) {
                                // This mirrors the capture branches: reviewing the front tells the
                                // coordinator the back is needed, while reviewing the back only
                                // resets the upload manager.
                                coordinator.didCaptureFront()
                            } else {
                                coordinator.uploadManager.reset()
                            }
                        },
                    )
                }
            }
            // Upload screens route between sides themselves: moving from the front to the back is
            // a direct navigate call here, not a coordinator decision.
            DocumentScreen.UPLOAD_FRONT -> DocumentUploadScreen(
                side = DocumentUploadSide.FRONT,
                country = selectedCountry,
                type = selectedDocumentType,
                uploadManager = coordinator.uploadManager,
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                canGoBack = coordinator.canGoBack,
                // Offer scanning only when camera capture is allowed.
                canScanInstead = scanAllowed,
                onClose = onClose,
                modifier = modifier,
                onSampleSelected = { newType, newCountry -> coordinator.updateSelection(newType, newCountry) },
                onBack = { coordinator.goBack() },
                onScanInstead = { coordinator.scanInstead() },
                onUploadComplete = {
                    // After the front is uploaded, continue to the back when the next
                    // step is OCR_BACK; otherwise finish here.
                    val next = it.nextStepEnum
                    if (next == SessionCurrentStep.OCR_BACK) {
                        // When the server answers the front upload with OCR_BACK as the next step,
                        // the view moves to UPLOAD_BACK. Any other next step, including null,
                        // completes the document step with the upload result.
                        coordinator.navigate(DocumentScreen.UPLOAD_BACK)
                    } else {
                        coordinator.complete(it)
                    }
                },
                onAdvanced = {
                    // Same continue-or-finish rule.
                    if (it == SessionCurrentStep.OCR_BACK) {
                        // Here the argument is compared with OCR_BACK directly, with no
                        // nextStepEnum lookup, and is then passed to complete unchanged.
                        coordinator.navigate(DocumentScreen.UPLOAD_BACK)
                    } else {
                        coordinator.complete(it)
                    }
                },
                onNeedBack = { coordinator.navigate(DocumentScreen.UPLOAD_BACK) },
            )
            // The back upload is the last side: both completion callbacks finish the step, and
            // onNeedBack does nothing because no further side follows.
            DocumentScreen.UPLOAD_BACK -> DocumentUploadScreen(
                side = DocumentUploadSide.BACK,
                country = selectedCountry,
                type = selectedDocumentType,
                uploadManager = coordinator.uploadManager,
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                canGoBack = coordinator.canGoBack,
                canScanInstead = scanAllowed,
                onClose = onClose,
                modifier = modifier,
                onSampleSelected = { newType, newCountry -> coordinator.updateSelection(newType, newCountry) },
                onBack = { coordinator.goBack() },
                onScanInstead = { coordinator.scanInstead() },
                onUploadComplete = { coordinator.complete(it) },
                onAdvanced = { coordinator.complete(it) },
                onNeedBack = { },
            )
        }
    }
}
