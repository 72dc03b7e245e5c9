package me.didit.sdk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.nfc.NfcStepRegistry
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.ui.DocumentStepView
import me.didit.sdk.features.bank.ui.BankStepView
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.features.documentai.ui.DocumentAiStepView
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.ui.PoaStepView
import me.didit.sdk.features.email.EmailStepView
import me.didit.sdk.features.location.ui.LocationStepView
import me.didit.sdk.features.phone.PhoneStepView
import me.didit.sdk.features.questionnaire.ui.QuestionnaireStepView
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.session.CompletionDisplayMode
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.ErrorConfig
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.NodePosition
import me.didit.sdk.ui.flow.VerificationCoordinator
import me.didit.sdk.ui.flow.rememberRetained
import me.didit.sdk.ui.screens.CheckingDetailsScreen
import me.didit.sdk.ui.screens.FeatureTransitionScreen
import me.didit.sdk.ui.screens.ResubmitInfoScreen
import me.didit.sdk.ui.screens.StartKYCScreen
import me.didit.sdk.ui.screens.VerificationDoneScreen
import me.didit.sdk.ui.screens.VerificationErrorScreen

/**
 * Temporary stand-in for the [AnimatedFlowStateContent] of FlowStateContent.kt, whose step
 * branches need the feature step views and coordinators that are not built yet. It shows the
 * same screens for every state; a [FlowState.Step] goes to its step view where that is built, as
 * FlowStateContent.kt routes it (with the step views' declared parameters), and to the
 * unsupported-step screen otherwise.
 * Delete this file when FlowStateContent.kt joins the build.
 */
@Composable
internal fun AnimatedFlowStateContent(
    flowState: FlowState,
    config: Configuration,
    coordinator: VerificationCoordinator,
    requestExit: () -> Unit,
    node: NodePosition?,
    featuresState: State<List<FeatureType>>,
    currentFeatureIndexState: State<Int>,
    isBackendProcessingState: State<Boolean>,
    sessionStatusState: State<SessionStatus>,
    completionDisplayModeState: State<CompletionDisplayMode>,
    errorConfigState: State<ErrorConfig?>,
) {
    val onClose = if (config.showCloseButton) requestExit else null
    when (flowState) {
        is FlowState.Start -> StartKYCScreen(
            features = featuresState.value,
            resumedAt = coordinator.resumedAt,
            onContinue = { coordinator.proceedFromStart() },
            onBack = onClose,
        )
        is FlowState.ResubmitInfo -> ResubmitInfoScreen(
            features = featuresState.value,
            onContinue = { coordinator.proceedFromResubmitInfo() },
            onBack = onClose,
        )
        is FlowState.AwaitingDecision -> CheckingDetailsScreen(featuresState.value, onClose)
        is FlowState.Transition -> FeatureTransitionScreen(
            node = node ?: NodePosition(FeatureType.UNKNOWN, flowState.instanceNumber, flowState.instanceNumber),
            currentStep = currentFeatureIndexState.value + 1,
            totalSteps = featuresState.value.size,
            onClose = onClose,
            onContinue = { coordinator.proceedFromTransition(flowState.step) },
        )
        is FlowState.Step -> when (flowState.step) {
            SessionCurrentStep.EMAIL, SessionCurrentStep.EMAIL_VERIFICATION -> key(flowState) {
                EmailStepView(
                    currentStep = currentFeatureIndexState.value,
                    totalSteps = featuresState.value.size,
                    onClose = onClose,
                    onComplete = { it?.let(coordinator::handleStepComplete) },
                    onResponse = { coordinator.handleStepResponse(it) },
                    onBack = requestExit,
                )
            }
            SessionCurrentStep.PHONE, SessionCurrentStep.PHONE_VERIFICATION -> key(flowState) {
                PhoneStepView(
                    sessionId = featuresState.value.size,
                    stepIndex = currentFeatureIndexState.value,
                    onClose = onClose,
                    onComplete = { it?.let(coordinator::handleStepComplete) },
                    onResponse = { coordinator.handleStepResponse(it) },
                    onBack = requestExit,
                )
            }
            SessionCurrentStep.FINISHED, SessionCurrentStep.AML, SessionCurrentStep.DATABASE_VALIDATION,
            SessionCurrentStep.IP_ANALYSIS -> VerificationDoneScreen(
                status = sessionStatusState.value,
                onDone = { coordinator.finishWithSuccess() },
                mode = completionDisplayModeState.value,
            )
            SessionCurrentStep.NFC -> NfcStepRegistry.Render(
                featureNumber = currentFeatureIndexState.value,
                featureIndex = featuresState.value.size,
                onCancel = onClose,
                onAbort = requestExit,
                onStepCompleted = { coordinator.handleStepComplete(it) },
            )
            SessionCurrentStep.OCR, SessionCurrentStep.OCR_BACK -> key(flowState) {
                val retained = rememberRetained { DocumentCoordinator() }
                documentStepSetup(retained, flowState, retained.value, flowState.step, coordinator)
                DocumentStepView(
                    coordinator = retained.value,
                    totalFeatures = featuresState.value.size,
                    currentFeatureIndex = currentFeatureIndexState.value,
                    onClose = onClose,
                    onExit = { coordinator.cancel() },
                    onComplete = {},
                )
            }
            SessionCurrentStep.DOCUMENT_AI -> {
                val context = LocalContext.current
                val scope = rememberCoroutineScope()
                val retained = rememberRetained(scope.coroutineContext) { DocumentAiUploadManager(context) }
                retained.value.context = context
                documentAiStepSetup(retained.value, coordinator)
                DocumentAiStepView(
                    uploadManager = retained.value,
                    totalSteps = featuresState.value.size,
                    currentIndex = currentFeatureIndexState.value,
                    onCancel = onClose,
                    scope = retained.scope,
                )
            }
            SessionCurrentStep.FACE, SessionCurrentStep.LIVENESS, SessionCurrentStep.FACE_MATCH,
            SessionCurrentStep.AGE_ESTIMATION -> key(flowState) {
                val retained = rememberRetained(dispose = me.didit.sdk.features.face.FaceCoordinator::dispose) {
                    me.didit.sdk.features.face.FaceCoordinator()
                }
                faceStepSetup(retained, flowState, retained.value, coordinator)
                me.didit.sdk.features.face.ui.FaceStepView(
                    coordinator = retained.value,
                    currentStep = currentFeatureIndexState.value,
                    totalSteps = featuresState.value.size,
                    onBack = onClose,
                    isUploading = isBackendProcessingState.value,
                )
            }
            SessionCurrentStep.KYB_REGISTRY, SessionCurrentStep.KYB_COMPANY_AML, SessionCurrentStep.KYB_DOCUMENTS,
            SessionCurrentStep.KYB_KEY_PEOPLE -> {
                val scope = rememberCoroutineScope()
                val retained = rememberRetained(scope.coroutineContext) { me.didit.sdk.features.kyb.KybCoordinator(it) }
                kybStepSetup(retained, flowState, retained.value, flowState.step, coordinator)
                me.didit.sdk.features.kyb.ui.KybStepView(
                    coordinator = retained.value,
                    totalSteps = featuresState.value.size,
                    stepIndex = currentFeatureIndexState.value,
                    onClose = onClose,
                )
            }
            SessionCurrentStep.PROOF_OF_ADDRESS -> {
                val retained = rememberRetained { PoaCoordinator() }
                poaStepSetup(retained, flowState, retained.value, coordinator)
                PoaStepView(
                    coordinator = retained.value,
                    totalSteps = featuresState.value.size,
                    stepIndex = currentFeatureIndexState.value,
                    onBack = onClose,
                    onComplete = {},
                )
            }
            SessionCurrentStep.GEOLOCATION -> key(flowState) {
                var showPlaceholder by remember { mutableStateOf(false) }
                if (showPlaceholder) {
                    UnsupportedStepScreen(coordinator)
                } else {
                    LocationStepView(
                        totalSteps = featuresState.value.size,
                        stepIndex = currentFeatureIndexState.value,
                        onClose = onClose,
                        onComplete = { coordinator.handleStepComplete(it) },
                        onResponse = { coordinator.handleStepResponse(it) },
                        onUnsupported = { showPlaceholder = true },
                    )
                }
            }
            SessionCurrentStep.QUESTIONNAIRE -> QuestionnaireStepView(
                questionnaireId = DiditSdk.sessionStepData?.questionnaire?.questionnaireId
                    ?: java.util.UUID.randomUUID().toString(),
                stepIndex = currentFeatureIndexState.value,
                stepCount = featuresState.value.size,
                onBack = requestExit,
                onComplete = { coordinator.handleStepComplete(it) },
                onResponse = { coordinator.handleStepResponse(it) },
                onCancel = onClose,
            )
            SessionCurrentStep.BANK_VERIFICATION -> key(flowState) {
                var showPlaceholder by remember { mutableStateOf(false) }
                if (showPlaceholder) {
                    UnsupportedStepScreen(coordinator)
                } else {
                    BankStepView(
                        stepCount = featuresState.value.size,
                        stepIndex = currentFeatureIndexState.value,
                        onBack = onClose,
                        onComplete = { coordinator.handleStepComplete(it) },
                        onResponse = { coordinator.handleStepResponse(it) },
                        onUnsupported = { showPlaceholder = true },
                        onError = { coordinator.showError(ErrorConfig.COULD_NOT_LOAD) },
                    )
                }
            }
            SessionCurrentStep.SIGNATURE -> key(flowState) {
                var showPlaceholder by remember { mutableStateOf(false) }
                if (showPlaceholder) {
                    UnsupportedStepScreen(coordinator)
                } else {
                    me.didit.sdk.features.signature.ui.SignatureStepView(
                        currentStep = currentFeatureIndexState.value,
                        totalSteps = featuresState.value.size,
                        onCancel = onClose,
                        onSignatureFailed = { coordinator.handleStepResponse(it) },
                        onUnsupported = { showPlaceholder = true },
                        onShowError = { failure ->
                            coordinator.showError(
                                when (failure) {
                                    me.didit.sdk.features.signature.SignatureFailure.EXPIRED -> ErrorConfig.SESSION_EXPIRED
                                    me.didit.sdk.features.signature.SignatureFailure.CONNECTION -> ErrorConfig.COULD_NOT_LOAD
                                    me.didit.sdk.features.signature.SignatureFailure.SERVER -> ErrorConfig.DEFAULT
                                },
                            )
                        },
                    )
                }
            }
            else -> UnsupportedStepScreen(coordinator)
        }
        is FlowState.Done -> if (config.closeOnComplete) {
            LaunchedEffect(Unit) { coordinator.finishWithSuccess() }
        } else {
            VerificationDoneScreen(
                status = sessionStatusState.value,
                onDone = { coordinator.finishWithSuccess() },
                mode = completionDisplayModeState.value,
            )
        }
        is FlowState.Error -> VerificationErrorScreen(
            errorConfig = errorConfigState.value ?: ErrorConfig.DEFAULT,
            onRetry = { coordinator.retry() },
            onExit = { coordinator.cancel() },
        )
    }
}
