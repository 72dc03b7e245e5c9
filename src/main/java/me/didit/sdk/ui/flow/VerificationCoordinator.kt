package me.didit.sdk.ui.flow

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.didit.sdk.DiditSdk
import me.didit.sdk.SessionData
import me.didit.sdk.VerificationError
import me.didit.sdk.VerificationResult
import me.didit.sdk.VerificationStatus
import me.didit.sdk.core.localization.CopyOverrides
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.core.network.ConnectionTrouble
import me.didit.sdk.core.network.ConnectivityMonitor
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.InsufficientCredits
import me.didit.sdk.core.network.SessionStatusMonitor
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.watchNetwork
import me.didit.sdk.core.state.FeatureTrackingState
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.core.utils.SessionCaptureFiles
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.kyb.hasBlockingKeyPeople
import me.didit.sdk.models.session.CompletionDisplayMode
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Central coordinator for the verification flow.
 * Manages navigation state, tracks features, and performs side effects.
 * Single source of truth for the entire UI.
 */
class VerificationCoordinator : ViewModel() {

    private companion object {
        /** Interval between backend decision reads. */
        const val BACKEND_DECISION_POLL_MS = 5_000L
    }

    private val _flowState = MutableStateFlow<FlowState>(FlowState.Start)
    val flowState: StateFlow<FlowState> = _flowState.asStateFlow()

    private val _currentApiStep = MutableStateFlow(SessionCurrentStep.OCR)
    val currentApiStep: StateFlow<SessionCurrentStep> = _currentApiStep.asStateFlow()

    private val _features = MutableStateFlow<List<FeatureType>>(emptyList())
    val features: StateFlow<List<FeatureType>> = _features.asStateFlow()

    private val _currentFeatureIndex = MutableStateFlow(0)
    val currentFeatureIndex: StateFlow<Int> = _currentFeatureIndex.asStateFlow()

    private val _sessionStatus = MutableStateFlow(SessionStatus.IN_PROGRESS)
    val sessionStatus: StateFlow<SessionStatus> = _sessionStatus.asStateFlow()

    private val _completionDisplayMode = MutableStateFlow(CompletionDisplayMode.DECISION)
    val completionDisplayMode: StateFlow<CompletionDisplayMode> = _completionDisplayMode.asStateFlow()

    private val _errorConfig = MutableStateFlow<ErrorConfig?>(null)
    val errorConfig: StateFlow<ErrorConfig?> = _errorConfig.asStateFlow()

    private val _isComplete = MutableStateFlow(false)
    val isComplete: StateFlow<Boolean> = _isComplete.asStateFlow()

    private val _result = MutableStateFlow<VerificationResult?>(null)
    val result: StateFlow<VerificationResult?> = _result.asStateFlow()

    private val _startScreenShown = MutableStateFlow(false)
    val startScreenShown: StateFlow<Boolean> = _startScreenShown.asStateFlow()

    /** True while the backend is processing the current step. */
    private val _isBackendProcessing = MutableStateFlow(false)
    val isBackendProcessing: StateFlow<Boolean> = _isBackendProcessing.asStateFlow()

    // Feature names for resume navigation (parallel with _features)
    private var featureNames: List<String> = emptyList()

    // Tracks which node indices have had their transition screen acknowledged,
    // so revisiting a step via retry won't re-trigger the transition
    private val acknowledgedTransitions = mutableSetOf<Int>()

    // Backend real-time status monitoring
    private val sessionStatusMonitor = SessionStatusMonitor()

    // Connectivity checks live in [me.didit.sdk.core.network.ConnectivityMonitor];
    // it calls restoreAfterOffline once the connection is back.
    internal val connectivity = ConnectivityMonitor(viewModelScope, onRestored = ::restoreAfterOffline)

    val isOffline: StateFlow<Boolean> = connectivity.isOffline
    val isCheckingConnection: StateFlow<Boolean> = connectivity.isChecking
    val hasNoNetwork: StateFlow<Boolean> = connectivity.noNetwork
    private var connectionHints: Job? = null
    private var stopNetworkWatch: (() -> Unit)? = null

    // Counter for unique transition navigation destinations
    private var stepCounter = 0

    // Step to open after the start or resubmit info screen
    private var pendingApiStep: SessionCurrentStep? = null

    // Feature index the session was resumed at
    var resumedAt: Int = 0
        private set

    // The frontend step the user answered, parked while the backend processes it.
    // The backend may still report it during the settle window — those reads are
    // ignored rather than rendered.
    private var parkedAnswerStep: SessionCurrentStep? = null
    private var isFirstReadAfterPark = false

    private var backendDecisionPoll: Job? = null
    private var backendProcessingWatchdog: Job? = null
    private var backendProcessingStep: String? = null
    private var backendProcessingFlowState: FlowState? = null

    /** True once a credits refusal was received; later errors are no longer shown. */
    internal var outOfCredits = false

    /** Progress percentage calculated from feature positions (node midpoints).
     *  Single source of truth for both loader progress and feature segment colors. */
    val progressPercentage: Float
        get() {
            val features = _features.value
            if (features.isEmpty()) return 0f
            val fraction = 1f / features.size
            // Each node sits at the middle of its slot. With 4 features and index 1 this gives
            // 0.25 * 1 + 0.125 = 0.375.
            return _currentFeatureIndex.value * fraction + fraction / 2f
        }

    /** Whether a feature is completed (its index is before the current index). */
    fun isFeatureCompleted(feature: FeatureType): Boolean {
        val idx = _features.value.indexOf(feature)
        return idx >= 0 && idx < _currentFeatureIndex.value
    }

    /** Whether a feature is the current one (its index is the current index). */
    fun isCurrentFeature(feature: FeatureType): Boolean {
        val currentIdx = _currentFeatureIndex.value
        // The bounds check is needed because the index equals the feature count once FINISHED is
        // reached.
        return currentIdx < _features.value.size && _features.value[currentIdx] == feature
    }

    init {
        initializeFromSessionState()
        // Leaving the flow state captured when backend processing began clears it.
        viewModelScope.launch {
            // StateFlow replays its current value, so this also runs once at launch. It only acts
            // when processing is active and the screen has moved away from the one captured when
            // processing began.
            _flowState.collect { state ->
                if (_isBackendProcessing.value && state != backendProcessingFlowState) {
                    resetBackendProcessing()
                }
            }
        }
        // A credits refusal ends the flow on the not-available error screen.
        viewModelScope.launch {
            InsufficientCredits.refusals.collect {
                // Show the error before setting the flag, because showError returns early once
                // outOfCredits is true.
                showError(ErrorConfig.NOT_AVAILABLE)
                outOfCredits = true
            }
        }
    }

    /**
     * Initializes state from the existing session step data.
     * Called once at startup to set the initial navigation state.
     */
    private fun initializeFromSessionState() {
        val sessionData = DiditSdk.sessionStepData
        if (sessionData == null) {
            if (SdkLogger.isEnabled) Log.w("DiditSDK", "[Coordinator] No session data available")
            _flowState.value = FlowState.Start
            return
        }

        if (SdkLogger.isEnabled) Log.i(
            "DiditSDK",
            "[Coordinator] Initializing from session: step=${sessionData.currentStep}, status=${sessionData.status}",
        )

        // Start real-time callbacks monitoring for backend status
        startBackendMonitor()
        startConnectivityMonitor()

        // Parse and store features for progress display
        val parsedFeatures = FeatureType.parseFeatures(sessionData.features)
        _features.value = parsedFeatures.map { it.second }
        featureNames = parsedFeatures.map { it.first }
        if (SdkLogger.isEnabled) Log.d("DiditSDK", "[Coordinator] Parsed features: ${_features.value.map { it.label }}")

        // Set current step and update feature index
        _currentApiStep.value = sessionData.currentStep
        updateFeatureIndex(sessionData.currentStep)

        // Only an in-progress session resumes at its current feature
        resumedAt = _currentFeatureIndex.value.takeIf { sessionData.status == SessionStatus.IN_PROGRESS } ?: 0

        // Apply white label theme from API if available
        ThemeManager.applyWhiteLabel(sessionData.whiteLabel)
        _completionDisplayMode.value = sessionData.whiteLabel?.completionDisplayMode ?: CompletionDisplayMode.DECISION

        // Apply remote copy overrides
        val configuration = DiditSdk.configuration
        val language = configuration?.languageLocale ?: SupportedLanguage.fromDeviceLocale()
        CopyOverrides.apply(
            overrides = sessionData.whiteLabel?.copyOverrides,
            language = language,
            appName = sessionData.whiteLabel?.appName,
            features = sessionData.features,
        )

        // Navigate to appropriate screen based on session state
        when {
            // 1. Session expired
            sessionData.status.isExpired() -> {
                if (SdkLogger.isEnabled) Log.w("DiditSDK", "[Coordinator] Session is expired")
                _errorConfig.value = ErrorConfig.SESSION_EXPIRED
                _flowState.value = FlowState.Error
            }

            // 2. Session needs no user step (awaiting users, pending backend decision or final)
            routeSessionWithoutUserStep(sessionData) -> Unit

            // 3. Resubmitted session - show resubmit info before the upcoming step
            sessionData.status == SessionStatus.RESUBMITTED &&
                !sessionData.resubmitReasons.isNullOrEmpty() -> {
                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Session is resubmitted, showing resubmit info")
                pendingApiStep = sessionData.currentStep
                _flowState.value = FlowState.ResubmitInfo
            }

            // 4. Welcome screen skipped - go directly to the current step
            ThemeManager.skipWelcomeScreen -> {
                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Skipping start screen, going to ${sessionData.currentStep}")
                // stepCounter++ gives each navigation a distinct destination, so the same step can
                // be opened twice in a row.
                _flowState.value = FlowState.Step(sessionData.currentStep, stepCounter++)
                _startScreenShown.value = true
            }

            else -> {
                // Show start screen first; remember where to go after tap
                _flowState.value = FlowState.Start
                pendingApiStep = sessionData.currentStep
            }
        }
    }

    // region Resubmit Info / Start

    // Routes a session that needs no user step; returns false when a user step is next.
    internal fun routeSessionWithoutUserStep(sessionData: SessionStepData): Boolean {
        when {
            // This check must come before the final-state branch below, which would otherwise end
            // a FINISHED session that still needs key people.
            sessionData.currentStep == SessionCurrentStep.FINISHED &&
                (sessionData.status == SessionStatus.AWAITING_USER ||
                    hasBlockingKeyPeople(sessionData.keyPeoplePending)) -> {
                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Session is awaiting users, routing to KYB")
                _flowState.value = FlowState.Step(SessionCurrentStep.KYB_KEY_PEOPLE, stepCounter++)
                _startScreenShown.value = true
            }
            sessionData.currentStep.isPendingBackendAnalysis(sessionData.status) -> {
                awaitBackendDecision()
            }
            // KYB steps are backend-only but still shown in the KYB view, so they are excluded
            // from ending the flow.
            sessionData.status.isFinal ||
                sessionData.currentStep == SessionCurrentStep.FINISHED ||
                (sessionData.currentStep.isBackendOnly &&
                    !sessionData.currentStep.isKybStep) -> {
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[Coordinator] Session is in final state: ${sessionData.status}")
                }
                _sessionStatus.value = sessionData.status
                showDone()
            }
            else -> return false
        }
        return true
    }

    /**
     * Shows the awaiting-decision screen and polls the backend until it reports
     * a step that needs the user.
     *
     * @param readNow read immediately instead of waiting one poll interval first.
     * @param answeredStep the step the user just answered (null when nothing was
     *   answered); reads still reporting it are ignored while fenced.
     */
    private fun awaitBackendDecision(readNow: Boolean = false, answeredStep: SessionCurrentStep? = null) {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Waiting for the backend decision")
        _flowState.value = FlowState.AwaitingDecision
        if (answeredStep != null) {
            parkedAnswerStep = answeredStep
            isFirstReadAfterPark = true
        }

        // Only one poll may run. A new call restarts it, which is how a real-time callback or
        // reconnect forces an immediate read.
        backendDecisionPoll?.cancel()
        backendDecisionPoll = viewModelScope.launch {
            if (!readNow) delay(BACKEND_DECISION_POLL_MS)
            // Poll until a step needing the user is reported; finish() cancels this job.
            while (true) {
                val current = StepRecovery.fetchCurrentStep(reason = "backend_decision")
                if (current != null) {
                    // The parked answer step is ignored on the first read after
                    // parking, or while the session still reports NOT_STARTED.
                    val fenced = current.currentStep == parkedAnswerStep &&
                        (isFirstReadAfterPark || current.status == SessionStatus.NOT_STARTED)
                    // Any non-null read ends the first-read window, so only one read gets the
                    // unconditional fence; failed reads (null) keep it open.
                    isFirstReadAfterPark = false
                    if (!fenced) parkedAnswerStep = null
                    // A fenced read, or a step still pending analysis, keeps the loop polling.
                    // Route only when neither holds.
                    if (!fenced && !current.currentStep.isPendingBackendAnalysis(current.status)) {
                        _currentApiStep.value = current.currentStep
                        updateFeatureIndex(current.currentStep)
                        // The branch that would restart this wait cannot fire here, because the
                        // same step and status were just checked above. Routing therefore ends at
                        // KYB, at done or at a user step.
                        if (!routeSessionWithoutUserStep(current)) {
                            navigateToStepWithTransitionCheck(current.currentStep)
                        }
                        return@launch
                    }
                }
                delay(BACKEND_DECISION_POLL_MS)
            }
        }
    }

    /**
     * Proceeds from the resubmit-info screen to the step that needs to be redone.
     */
    fun proceedFromResubmitInfo() {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Proceeding from resubmit info to the step to redo")
        proceedFromStart()
    }

    /**
     * Proceeds from the start screen to the appropriate step.
     */
    fun proceedFromStart() {
        _startScreenShown.value = true

        // Use pendingApiStep (remembered for start / resubmit info) or the current API step
        val stepToNavigate = pendingApiStep ?: _currentApiStep.value
        // Clearing the step makes a later start, after retry(), use the current API step instead
        // of a stale one.
        pendingApiStep = null
        _currentApiStep.value = stepToNavigate
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Proceeding from start to step: $stepToNavigate")
        navigateToStepWithTransitionCheck(stepToNavigate)
    }

    internal fun navigateToStepWithTransitionCheck(step: SessionCurrentStep) {
        val idx = _currentFeatureIndex.value
        val node = nodePosition(_features.value, idx)
        // A transition screen appears only from node index 2 on, only when the step belongs to
        // that node's feature, and only once per feature index.
        if (node != null &&
            node.index >= 2 &&
            FeatureType.forStep(step, _features.value) == node.feature &&
            idx !in acknowledgedTransitions
        ) {
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Showing transition screen for $step (node ${node.index} of ${node.total})")
            _flowState.value = FlowState.Transition(step, node.index)
        } else {
            _flowState.value = FlowState.Step(step, stepCounter++)
        }
    }

    /**
     * Proceeds from the transition screen to the step screen.
     */
    fun proceedFromTransition(step: SessionCurrentStep) {
        // Keyed by feature index, so retrying into the same node goes straight to the step.
        acknowledgedTransitions.add(_currentFeatureIndex.value)
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Proceeding from transition to step: $step")
        _flowState.value = FlowState.Step(step, stepCounter++)
    }

    // endregion

    /**
     * Called when a step is completed and we receive the next step.
     * Increments the completed-step counter for compass calculations.
     *
     * Face-family processing reported while on a face step is handed to
     * [handleFaceFamilyProcessing], which waits for the backend to settle.
     */
    fun handleStepComplete(nextStep: SessionCurrentStep) {
        val currentApiStep = _currentApiStep.value

        // Face-family processing does its own counting and waits for the backend before continuing
        // as a normal completion.
        if (nextStep.isFaceFamilyProcessing() && currentApiStep.isFaceStep()) {
            handleFaceFamilyProcessing(nextStep)
            return
        }

        // Count before updateFeatureIndex below, since the new index depends on the completed
        // count.
        FeatureTrackingState.incrementCompleted(currentApiStep)

        // Report the step change
        if (nextStep != currentApiStep) {
            val data = DiditSdk.sessionStepData
            EventService.sendEvent(
                eventType = SessionEventType.STEP_RENDERED,
                component = SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.START_KYC,
                details = mapOf(
                    "step" to nextStep.value,
                    "previousStep" to currentApiStep.value,
                    "sessionId" to (data?.sessionId ?: ""),
                ),
            )
        }

        _currentApiStep.value = nextStep
        updateFeatureIndex(nextStep)
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Step complete, next step: $nextStep")

        val sessionData = DiditSdk.sessionStepData
        when {
            // awaiting_user status - show key people step
            sessionData?.status == SessionStatus.AWAITING_USER -> {
                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Awaiting users after step completion, routing to KYB")
                _flowState.value = FlowState.Step(SessionCurrentStep.KYB_KEY_PEOPLE, stepCounter++)
            }
            // The backend analyses the answer: wait for its decision
            nextStep.isPendingBackendAnalysis(sessionData?.status) -> {
                // Park the answered step so reads still reporting it are not rendered again.
                awaitBackendDecision(readNow = true, answeredStep = currentApiStep)
            }
            // Continue to next step
            nextStep != SessionCurrentStep.FINISHED && !nextStep.isBackendOnly -> {
                navigateToStepWithTransitionCheck(nextStep)
            }
            // FINISHED without user action
            else -> {
                // Without session data the stored status is left unchanged before done is shown.
                if (sessionData != null) _sessionStatus.value = sessionData.status
                showDone()
            }
        }
    }

    /**
     * Called when a step response contains a nextStep field.
     * Updates the step data in memory and handles awaiting_user status.
     */
    fun handleStepResponse(response: NextStepResponse) {
        // Update session data in memory from response fields
        DiditSdk.sessionStepData?.let { sessionData ->
            DiditSdk.updateSessionStepData(response.applyTo(sessionData))
        }

        val nextStepEnum = response.nextStepEnum
        val currentApiStep = _currentApiStep.value

        // Face-family processing: same deferred mode as handleStepComplete
        if (nextStepEnum.isFaceFamilyProcessing() && currentApiStep.isFaceStep()) {
            handleFaceFamilyProcessing(nextStepEnum)
            return
        }

        // Increment counter before updating
        if (nextStepEnum == currentApiStep ||
            FeatureType.forStep(nextStepEnum, _features.value) != FeatureType.forStep(currentApiStep, _features.value)
        ) {
            FeatureTrackingState.incrementCompleted(currentApiStep)
        }

        _currentApiStep.value = nextStepEnum
        updateFeatureIndex(nextStepEnum)

        var currentStatus = response.status?.let { SessionStatus.fromJsonValue(it) }
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Step response, next step: $nextStepEnum, status: $currentStatus")

        when {
            // awaiting_user status - show key people step
            nextStepEnum == SessionCurrentStep.FINISHED && currentStatus == SessionStatus.AWAITING_USER -> {
                _flowState.value = FlowState.Step(SessionCurrentStep.KYB_KEY_PEOPLE, stepCounter++)
            }
            // The backend analyses the answer: wait for its decision
            nextStepEnum.isPendingBackendAnalysis(
                DiditSdk.sessionStepData?.status ?: currentStatus,
            ) -> {
                awaitBackendDecision(readNow = true, answeredStep = currentApiStep)
            }
            // Continue to next step
            nextStepEnum != SessionCurrentStep.FINISHED && !nextStepEnum.isBackendOnly -> {
                navigateToStepWithTransitionCheck(nextStepEnum)
            }
            // FINISHED without user action
            else -> {
                currentStatus = DiditSdk.sessionStepData?.status ?: currentStatus
                if (currentStatus != null) _sessionStatus.value = currentStatus
                showDone()
            }
        }
    }

    /**
     * Updates state when KYB step changes within the KYB view.
     */
    fun handleKybStepChanged(kybStep: SessionCurrentStep) {
        _currentApiStep.value = kybStep
        updateFeatureIndex(kybStep)
        // A KYB sub-step change ends any processing state.
        if (_isBackendProcessing.value) {
            resetBackendProcessing()
        }
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] KYB step changed to: ${kybStep.value}")
    }

    /**
     * Face-family deferred finalization. Enters backend processing and, once
     * the backend reports a settled step, continues as a normal step completion.
     */
    private fun handleFaceFamilyProcessing(nextStep: SessionCurrentStep) {
        val currentApiStep = _currentApiStep.value
        // Only count the step when the next step belongs to another feature.
        if (FeatureType.forStep(nextStep, _features.value) !=
            FeatureType.forStep(currentApiStep, _features.value)
        ) {
            FeatureTrackingState.incrementCompleted(currentApiStep)
        }
        _currentApiStep.value = nextStep
        updateFeatureIndex(nextStep)
        // beginBackendTransition returns early while already processing. Reset first so it
        // captures the flow state shown now rather than an older one.
        if (_isBackendProcessing.value) resetBackendProcessing()
        // No step is recorded here, so real-time "not processing" callbacks cannot clear this
        // state. It clears when the flow state changes or a backend read settles it.
        beginBackendTransition()
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Face-family processing (${nextStep.value}), riding backend settle")
        // Wait for the backend to settle, then continue as a normal step completion.
        viewModelScope.launch {
            // handleStepComplete runs again with the settled step, which no longer takes the
            // face-family branch unless the timeout result does.
            val resolved = awaitSettledStep()
            handleStepComplete(resolved)
        }
    }

    private suspend fun awaitSettledStep(): SessionCurrentStep {
        // Up to 30 reads, one second apart.
        repeat(30) {
            val data = StepRecovery.fetchCurrentStep(reason = "face_family_backend_settle")
            if (data != null) {
                // A final status ends the wait at once, whatever step is reported.
                if (data.status.isFinal) return SessionCurrentStep.FINISHED
                val probe = data.currentStep
                if (!probe.isFaceFamilyProcessing()) return probe
            }
            delay(1_000)
        }
        // Timeout: settle to FINISHED.
        return SessionCurrentStep.FINISHED
    }

    /**
     * Updates the session status.
     */
    fun updateSessionStatus(status: SessionStatus) {
        _sessionStatus.value = status
    }

    /**
     * Updates feature index based on API step:
     *
     * - UNKNOWN + current step name in featureNames: jump to that node.
     * - UNKNOWN otherwise: the first node of that feature at or after the
     *   current index.
     * - Found in features: use the completed counter within the feature's
     *   indices; no change when the feature has none.
     */
    internal fun updateFeatureIndex(apiStep: SessionCurrentStep) {
        val feature = FeatureType.forStep(apiStep, _features.value)
        if (feature == null) {
            if (apiStep == SessionCurrentStep.FINISHED) {
                // FINISHED moves the index one past the last node, so every feature counts as
                // completed.
                _currentFeatureIndex.value = _features.value.size
            }
            return
        }

        // The backend's current step name, only while the reported step is still current
        val locationName = DiditSdk.sessionStepData
            ?.takeIf { it.currentStep == apiStep }
            ?.currentStepName

        val indices = _features.value.indices.filter { _features.value[it] == feature }
        val index = if (feature == FeatureType.UNKNOWN) {
            val named = locationName?.takeIf { it in featureNames }
            if (named != null) {
                featureNames.indexOf(named)
            } else {
                // There is no name match, so take the next node of that feature at or after the
                // current index. When none remains, -1 leaves the index unchanged.
                indices.firstOrNull { it >= _currentFeatureIndex.value } ?: -1
            }
        } else {
            val completed = FeatureTrackingState.getCompletedCount(apiStep)
            // The completed count picks which occurrence of the feature to land on, capped at the
            // last one. For indices [1, 4], a count of 0 gives 1, and a count of 1 or 3 gives 4.
            // With no indices the cap is -1, getOrElse yields -1 and the index stays put.
            indices.getOrElse(completed.coerceAtMost(indices.size - 1)) { -1 }
        }
        if (index >= 0) {
            _currentFeatureIndex.value = index
            if (SdkLogger.isEnabled) Log.d("DiditSDK", "[Coordinator] Feature index updated to $index (${feature.label})")
        }
    }

    /**
     * Shows an error screen.
     */
    fun showError(config: ErrorConfig) {
        // After a credits refusal nothing may cover its error screen.
        if (outOfCredits) return
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[Coordinator] Showing error: ${config.kind} ${config.title ?: ""}")
        _errorConfig.value = config
        _flowState.value = FlowState.Error
    }

    /**
     * Retries from error screen and returns to the start screen.
     */
    fun retry() {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Retrying from error")
        // The start screen shown next resumes at the feature where the error occurred.
        resumedAt = _currentFeatureIndex.value
        _errorConfig.value = null
        _flowState.value = FlowState.Start
    }

    /**
     * Completes the verification flow with final status.
     */
    fun completeVerification(status: SessionStatus = SessionStatus.APPROVED) {
        _sessionStatus.value = status
        showDone()
    }

    private fun showDone() {
        SessionCaptureFiles.end()
        stopConnectivityMonitor()
        _flowState.value = FlowState.Done
    }

    private fun finish(result: VerificationResult) {
        // Cancel the poll first, so no late read can navigate after the result is published.
        backendDecisionPoll?.cancel()
        stopConnectivityMonitor()
        SessionCaptureFiles.end()
        _result.value = result
        _isComplete.value = true
    }

    fun finishWithSuccess() {
        val sessionData = buildSessionData()
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Finishing with success: ${sessionData.status}")
        finish(VerificationResult.Completed(sessionData))
    }

    fun cancel() {
        val sessionData = buildSessionData()
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Verification cancelled")
        finish(VerificationResult.Cancelled(sessionData))
    }

    fun finishWithError(error: VerificationError) {
        val sessionData = buildSessionData()
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[Coordinator] Finishing with error: ${error.message}")
        finish(VerificationResult.Failed(error, sessionData))
    }

    private fun buildSessionData(): SessionData {
        // Every status other than APPROVED or DECLINED is reported as PENDING.
        val status = when (_sessionStatus.value) {
            SessionStatus.APPROVED -> VerificationStatus.APPROVED
            SessionStatus.DECLINED -> VerificationStatus.DECLINED
            else -> VerificationStatus.PENDING
        }
        val sessionId = DiditSdk.sessionStepData?.sessionId ?: ""
        return SessionData(sessionId = sessionId, status = status)
    }

    // region Connectivity & real-time backend status

    private fun startConnectivityMonitor() {
        connectionHints = viewModelScope.launch {
            // A child job runs beside the hints collector, so cancelling connectionHints stops
            // both.
            launch { ConnectionTrouble.answers.collect { connectivity.reportAnswer() } }
            ConnectionTrouble.hints.collect {
                connectivity.reportConnectionTrouble(it)
            }
        }
        // Without an application context no network watch runs, and stopNetworkWatch stays null.
        stopNetworkWatch = DiditSdk.applicationContext?.let { watchNetwork(it, connectivity) }
    }

    private fun stopConnectivityMonitor() {
        connectionHints?.cancel()
        // Fields are nulled so a second stop, for example after showDone, does nothing more for
        // them.
        connectionHints = null
        stopNetworkWatch?.invoke()
        stopNetworkWatch = null
        connectivity.stop()
    }

    /**
     * "Check connection" on an offline scene: asks the monitor to check the connection.
     */
    fun checkConnection() {
        connectivity.check()
    }

    /**
     * "Try again" on the offline scene.
     */
    fun tryConnectionAgain() {
        connectivity.tryAgain()
    }

    /** Offline Exit is a disconnect-driven failure. */
    fun exitOffline() {
        finishWithError(VerificationError.NetworkError)
    }

    /** Recover once connectivity is confirmed — settle a missed terminal state. */
    internal fun restoreAfterOffline() {
        sessionStatusMonitor.reconnectIfDown()
        // A wait that was interrupted re-reads immediately instead of waiting a poll interval.
        if (_flowState.value == FlowState.AwaitingDecision) {
            awaitBackendDecision(readNow = true)
        } else {
            // The backend may have moved on while offline — read its current step.
            viewModelScope.launch {
                readBackendProcessing(reason = "back_online")
            }
        }
    }

    /** Start listening for backend real-time callbacks. */
    private fun startBackendMonitor() {
        sessionStatusMonitor.start { isProcessing, step ->
            handleBackendProcessing(isProcessing, step)
        }
    }

    /** Stop backend monitoring and reset processing state. */
    private fun stopBackendMonitor() {
        sessionStatusMonitor.stop()
        resetBackendProcessing()
    }

    /**
     * A real-time callback arrived. While the final decision is awaited, only a
     * non-processing status matters and triggers an immediate read. Otherwise
     * this tracks the backend processing of the current step.
     */
    private fun handleBackendProcessing(isProcessing: Boolean, step: String?) {
        // While the final decision is awaited, processing-state tracking is skipped. A "not
        // processing" callback just forces a fresh read.
        if (_flowState.value == FlowState.AwaitingDecision) {
            if (!isProcessing) awaitBackendDecision(readNow = true)
            return
        }

        if (isProcessing) {
            // Already waiting: keep the original reported step and flow state.
            if (_isBackendProcessing.value) return
            backendProcessingStep = step
            backendProcessingFlowState = _flowState.value
            _isBackendProcessing.value = true
            startBackendProcessingWatchdog()
        } else if (_isBackendProcessing.value && backendProcessingStep != null &&
            (step == null || step == _currentApiStep.value.value)
        ) {
            // The current step is no longer processed: clear the processing state.
            resetBackendProcessing()
        }
    }

    /** While processing, re-reads the backend state every 3 seconds. */
    private fun startBackendProcessingWatchdog() {
        backendProcessingWatchdog?.cancel()
        backendProcessingWatchdog = viewModelScope.launch {
            // The loop ends on its own once processing is cleared; resetBackendProcessing also
            // cancels it directly.
            while (_isBackendProcessing.value) {
                delay(3_000)
                readBackendProcessing(reason = "backend_processing_watchdog")
            }
        }
    }

    /** Clears the processing state once the backend reports the current step or FINISHED. */
    private suspend fun readBackendProcessing(reason: String) {
        val data = StepRecovery.fetchCurrentStep(reason = reason) ?: return
        val currentStep = data.currentStep
        // Backend-only steps say nothing about the user's step, so processing stays as is.
        if (currentStep.isBackendOnly) return
        // Processing ends once the backend is back on the user's current step or has finished.
        if (currentStep == _currentApiStep.value || currentStep == SessionCurrentStep.FINISHED) {
            resetBackendProcessing()
        }
    }

    /**
     * Enters backend processing without a reported step and without a watchdog.
     */
    fun beginBackendTransition() {
        // Already processing: keep the original step and flow state.
        if (_isBackendProcessing.value) return
        backendProcessingStep = null
        backendProcessingFlowState = _flowState.value
        _isBackendProcessing.value = true
    }

    fun resetBackendProcessing() {
        backendProcessingWatchdog?.cancel()
        backendProcessingWatchdog = null
        backendProcessingStep = null
        backendProcessingFlowState = null
        _isBackendProcessing.value = false
    }

    // endregion

    override fun onCleared() {
        super.onCleared()
        if (SdkLogger.isEnabled) Log.d("DiditSDK", "[Coordinator] ViewModel cleared")
        // Stopping the monitor also resets processing, which cancels the watchdog.
        stopBackendMonitor()
        stopConnectivityMonitor()
        // Reset singleton state
        FeatureTrackingState.reset()
    }
}
