/*
 * Turns the verification flow's current FlowState into the composable that draws it, and for
 * FlowState.Step picks a feature screen by the session step. Values that change during the flow
 * arrive as Compose State objects and are read with .value only inside the branch that uses them.
 * Feature screens with their own coordinator get it from rememberRetained, and the matching
 * step-setup helper connects it to the VerificationCoordinator before the view is drawn. Simpler
 * screens report back directly through handleStepComplete and handleStepResponse. Retry, cancel,
 * errors and finishing go through the VerificationCoordinator, and exits go through requestExit.
 */
package me.didit.sdk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.nfc.NfcStepRegistry
import me.didit.sdk.features.bank.ui.BankStepView
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.ui.DocumentStepView
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.features.documentai.ui.DocumentAiStepView
import me.didit.sdk.features.email.EmailStepView
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.ui.FaceStepView
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.ui.KybStepView
import me.didit.sdk.features.location.ui.LocationStepView
import me.didit.sdk.features.phone.PhoneStepView
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.ui.PoaStepView
import me.didit.sdk.features.questionnaire.ui.QuestionnaireStepView
import me.didit.sdk.features.signature.ui.SignatureStepView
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
 * Per-state body renderer for `VerificationFlow`. One `FlowState` selects one
 * body composable. `UnsupportedStepScreen` is a shared placeholder rendered
 * from both the `GEOLOCATION` / `BANK_VERIFICATION` / `SIGNATURE` fallbacks
 * and the `UNKNOWN` branch.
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
    // Close and back handlers follow one rule here: requestExit is passed when
    // config.showCloseButton is true, and null otherwise. A few callbacks pass requestExit
    // whatever the flag says: NFC onAbort and the onBack of email, phone and questionnaire. For
    // Transition without a node, a placeholder of feature UNKNOWN is built whose index and total
    // both equal instanceNumber, so instanceNumber 2 gives index 2 of total 2. The step counter
    // adds one to the current index, so index 0 of five features shows step 1 of 5.
    when (flowState) {
        is FlowState.Start -> StartKYCScreen(
            features = featuresState.value,
            resumedAt = coordinator.resumedAt,
            onContinue = { coordinator.proceedFromStart() },
            onBack = if (config.showCloseButton) requestExit else null,
        )

        is FlowState.ResubmitInfo -> ResubmitInfoScreen(
            features = featuresState.value,
            onContinue = { coordinator.proceedFromResubmitInfo() },
            onBack = if (config.showCloseButton) requestExit else null,
        )

        is FlowState.AwaitingDecision -> CheckingDetailsScreen(
            features = featuresState.value,
            onClose = if (config.showCloseButton) requestExit else null,
        )

        is FlowState.Transition -> FeatureTransitionScreen(
            node = node ?: NodePosition(
                feature = FeatureType.UNKNOWN,
                index = flowState.instanceNumber,
                total = flowState.instanceNumber,
            ),
            currentStep = currentFeatureIndexState.value + 1,
            totalSteps = featuresState.value.size,
            onClose = if (config.showCloseButton) requestExit else null,
            onContinue = { coordinator.proceedFromTransition(flowState.step) },
        )

        is FlowState.Step -> {
            // The features list and the current index are read once for the whole step. Every step
            // view below gets currentIndex unchanged, unlike the transition screen, which adds one
            // to it.
            val step = flowState.step
            val features = featuresState.value
            val currentIndex = currentFeatureIndexState.value

            when (step) {
                // key(flowState) restarts this group whenever flowState changes to an unequal
                // value, so state remembered inside it starts over, including for a move from OCR
                // to OCR_BACK.
                SessionCurrentStep.OCR,
                SessionCurrentStep.OCR_BACK,
                -> androidx.compose.runtime.key(flowState) {
                    val retained = rememberRetained { DocumentCoordinator() }
                    val documentCoordinator = retained.value
                    // The setup helper gets the retained holder, the flow state, the coordinator
                    // and the exact step, and it is called before the view is composed.
                    documentStepSetup(retained, flowState, documentCoordinator, step, coordinator)
                    // The coordinator completes the step through the callbacks documentStepSetup wires.
                    DocumentStepView(
                        coordinator = documentCoordinator,
                        totalFeatures = features.size,
                        currentFeatureIndex = currentIndex,
                        onClose = if (config.showCloseButton) requestExit else null,
                        onExit = { coordinator.cancel() },
                        onComplete = {},
                    )
                }

                SessionCurrentStep.DOCUMENT_AI -> {
                    val context = LocalContext.current
                    val scope = rememberCoroutineScope()
                    // The upload manager is built once with the Context of the first composition,
                    // and the retained holder is tied to this branch's coroutine context.
                    val retained = rememberRetained(scope.coroutineContext) { DocumentAiUploadManager(context) }
                    val documentAiManager = retained.value
                    // The Context is assigned again on every pass, so the manager holds the
                    // Context of the latest composition rather than only the one it was created
                    // with.
                    documentAiManager.context = context

                    documentAiStepSetup(documentAiManager, coordinator)

                    // The view gets the holder's own scope, not the local rememberCoroutineScope,
                    // so its work runs in the scope that rememberRetained manages.
                    DocumentAiStepView(
                        uploadManager = documentAiManager,
                        totalSteps = features.size,
                        currentIndex = currentIndex,
                        onCancel = if (config.showCloseButton) requestExit else null,
                        scope = retained.scope,
                    )
                }

                SessionCurrentStep.FACE,
                SessionCurrentStep.LIVENESS,
                SessionCurrentStep.FACE_MATCH,
                SessionCurrentStep.AGE_ESTIMATION,
                -> androidx.compose.runtime.key(flowState) {
                    // This is the only branch here that hands rememberRetained a dispose callback;
                    // FaceCoordinator::dispose is given for the retained face coordinator.
                    val retained = rememberRetained(
                        dispose = FaceCoordinator::dispose,
                    ) { FaceCoordinator() }
                    val faceCoordinator = retained.value

                    faceStepSetup(retained, flowState, faceCoordinator, coordinator)

                    // isUploading follows isBackendProcessingState, so the face view sees backend
                    // processing as it changes.
                    FaceStepView(
                        coordinator = faceCoordinator,
                        currentStep = currentIndex,
                        totalSteps = features.size,
                        onClose = if (config.showCloseButton) requestExit else null,
                        isUploading = isBackendProcessingState.value,
                    )
                }

                SessionCurrentStep.KYB_REGISTRY,
                SessionCurrentStep.KYB_COMPANY_AML,
                SessionCurrentStep.KYB_DOCUMENTS,
                SessionCurrentStep.KYB_KEY_PEOPLE,
                -> {
                    val scope = rememberCoroutineScope()
                    // The KybCoordinator is built from the value that rememberRetained passes to
                    // the factory. No key(flowState) wraps this branch, so a flowState change
                    // alone does not restart the group; kybStepSetup is given the current step.
                    val retained = rememberRetained(scope.coroutineContext) { KybCoordinator(it) }
                    val kybCoordinator = retained.value
                    kybStepSetup(retained, flowState, kybCoordinator, step, coordinator)
                    KybStepView(
                        coordinator = kybCoordinator,
                        totalSteps = features.size,
                        stepIndex = currentIndex,
                        onClose = if (config.showCloseButton) requestExit else null,
                    )
                }

                // These four steps all end on the done screen. Unlike FlowState.Done,
                // config.closeOnComplete is not checked here, so the screen is always shown and
                // waits for onDone.
                SessionCurrentStep.FINISHED,
                SessionCurrentStep.AML,
                SessionCurrentStep.DATABASE_VALIDATION,
                SessionCurrentStep.IP_ANALYSIS,
                -> {
                    val status = sessionStatusState.value
                    val displayMode = completionDisplayModeState.value
                    VerificationDoneScreen(
                        status = status,
                        onDone = { coordinator.finishWithSuccess() },
                        mode = displayMode,
                    )
                }

                SessionCurrentStep.NFC -> {
                    // NFC has no local coordinator. Its result goes straight to
                    // handleStepComplete, and onAbort always calls requestExit, even when the
                    // close button is off.
                    NfcStepRegistry.Render(
                        featureNumber = currentIndex,
                        featureIndex = features.size,
                        onCancel = if (config.showCloseButton) requestExit else null,
                        onAbort = requestExit,
                        onStepCompleted = { coordinator.handleStepComplete(it) },
                    )
                }

                SessionCurrentStep.GEOLOCATION -> androidx.compose.runtime.key(flowState) {
                    // The flag lives inside key(flowState), so it resets to false for each new
                    // flow state. Once the location view reports onUnsupported, the placeholder
                    // replaces it until the state changes.
                    var showPlaceholder by androidx.compose.runtime.remember { mutableStateOf(false) }
                    if (showPlaceholder) {
                        UnsupportedStepScreen(coordinator)
                    } else {
                        LocationStepView(
                            stepIndex = currentIndex,
                            totalSteps = features.size,
                            onClose = if (config.showCloseButton) requestExit else null,
                            onComplete = { coordinator.handleStepComplete(it) },
                            onResponse = { coordinator.handleStepResponse(it) },
                            onUnsupported = { showPlaceholder = true },
                        )
                    }
                }

                SessionCurrentStep.EMAIL,
                SessionCurrentStep.EMAIL_VERIFICATION,
                -> androidx.compose.runtime.key(flowState) {
                    // A null completion result is dropped by the safe call, so handleStepComplete
                    // runs only with a non-null value. The phone branch below works the same way.
                    EmailStepView(
                        currentStep = currentIndex,
                        totalSteps = features.size,
                        onClose = if (config.showCloseButton) requestExit else null,
                        onComplete = { it?.let(coordinator::handleStepComplete) },
                        onResponse = { coordinator.handleStepResponse(it) },
                        onBack = requestExit,
                    )
                }

                SessionCurrentStep.PHONE,
                SessionCurrentStep.PHONE_VERIFICATION,
                -> androidx.compose.runtime.key(flowState) {
                    PhoneStepView(
                        stepIndex = currentIndex,
                        totalFeatures = features.size,
                        onClose = if (config.showCloseButton) requestExit else null,
                        onComplete = { it?.let(coordinator::handleStepComplete) },
                        onResponse = { coordinator.handleStepResponse(it) },
                        onBack = requestExit,
                    )
                }

                // Every bank error becomes COULD_NOT_LOAD, whatever the view reports. The
                // unsupported fallback works as in the geolocation branch.
                SessionCurrentStep.BANK_VERIFICATION -> androidx.compose.runtime.key(flowState) {
                    var showPlaceholder by androidx.compose.runtime.remember { mutableStateOf(false) }
                    if (showPlaceholder) {
                        UnsupportedStepScreen(coordinator)
                    } else {
                        BankStepView(
                            stepIndex = currentIndex,
                            stepCount = features.size,
                            onBack = if (config.showCloseButton) requestExit else null,
                            onComplete = { coordinator.handleStepComplete(it) },
                            onResponse = { coordinator.handleStepResponse(it) },
                            onUnsupported = { showPlaceholder = true },
                            onError = { coordinator.showError(ErrorConfig.COULD_NOT_LOAD) },
                        )
                    }
                }

                SessionCurrentStep.PROOF_OF_ADDRESS -> {
                    // No key(flowState) wraps this branch, so the retained PoA coordinator is not
                    // reset by a flowState change alone.
                    val retained = rememberRetained { PoaCoordinator() }
                    val poaCoordinator = retained.value
                    poaStepSetup(retained, flowState, poaCoordinator, coordinator)
                    PoaStepView(
                        coordinator = poaCoordinator,
                        stepIndex = currentIndex,
                        totalSteps = features.size,
                        onBack = if (config.showCloseButton) requestExit else null,
                        onComplete = {},
                    )
                }

                SessionCurrentStep.QUESTIONNAIRE -> {
                    // Read the current questionnaireId from sessionStepData.
                    // Falls back to a random UUID when no questionnaire is present.
                    val stepData = DiditSdk.sessionStepData
                    val questionnaireId = stepData?.questionnaire?.questionnaireId
                        ?: java.util.UUID.randomUUID().toString()
                    // The fallback id is not remembered, so each run of this branch without
                    // questionnaire data produces a different one.
                    QuestionnaireStepView(
                        questionnaireId = questionnaireId,
                        stepIndex = currentIndex,
                        stepCount = features.size,
                        onCancel = if (config.showCloseButton) requestExit else null,
                        onComplete = { coordinator.handleStepComplete(it) },
                        onResponse = { coordinator.handleStepResponse(it) },
                        onBack = requestExit,
                    )
                }

                SessionCurrentStep.SIGNATURE -> androidx.compose.runtime.key(flowState) {
                    var showPlaceholder by androidx.compose.runtime.remember { mutableStateOf(false) }
                    if (showPlaceholder) {
                        UnsupportedStepScreen(coordinator)
                    } else {
                        SignatureStepView(
                            currentStep = currentIndex,
                            totalSteps = features.size,
                            onCancel = if (config.showCloseButton) requestExit else null,
                            onSignatureFailed = { coordinator.handleStepResponse(it) },
                            onUnsupported = { showPlaceholder = true },
                            onShowError = { failure ->
                                val message = when (failure) {
                                    // The when is an expression assigned to message, so it must
                                    // cover every SignatureFailure; a new failure value must get
                                    // its own mapping here. For example, an expired session shows
                                    // SESSION_EXPIRED, while a server failure shows the DEFAULT
                                    // error.
                                    me.didit.sdk.features.signature.SignatureFailure.EXPIRED -> ErrorConfig.SESSION_EXPIRED
                                    me.didit.sdk.features.signature.SignatureFailure.CONNECTION -> ErrorConfig.COULD_NOT_LOAD
                                    me.didit.sdk.features.signature.SignatureFailure.SERVER -> ErrorConfig.DEFAULT
                                }
                                coordinator.showError(message)
                            },
                        )
                    }
                }

                // UNKNOWN goes straight to the placeholder, with no try of any feature view first.
                SessionCurrentStep.UNKNOWN -> UnsupportedStepScreen(coordinator)
            }
        }

        is FlowState.Done -> {
            // When closeOnComplete is true, this branch draws nothing; only the effect runs.
            val closeOnComplete = config.closeOnComplete
            if (closeOnComplete) {
                // Runs once when this branch enters composition: the flow finishes as the done
                // screen's close does, which reports the result, closes the flow and resets the SDK.
                LaunchedEffect(Unit) { coordinator.finishWithSuccess() }
            } else {
                // This branch draws the same done screen with the same status and mode inputs as
                // the finished-step branch above.
                val status = sessionStatusState.value
                val displayMode = completionDisplayModeState.value
                VerificationDoneScreen(
                    status = status,
                    onDone = { coordinator.finishWithSuccess() },
                    mode = displayMode,
                )
            }
        }

        is FlowState.Error -> {
            // A missing error config falls back to DEFAULT, so the error screen always has
            // something to show. Retry and exit both go through the coordinator, not through
            // requestExit.
            val errorConfig = errorConfigState.value ?: ErrorConfig.DEFAULT
            VerificationErrorScreen(
                errorConfig = errorConfig,
                onRetry = { coordinator.retry() },
                onExit = { coordinator.cancel() },
            )
        }

    }
}
