package me.didit.sdk.features.face

import android.os.SystemClock
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.appcheck.AppCheckProvider
import me.didit.sdk.core.appcheck.livenessCaptureIntegrity
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.flow.CaptureRetakes
import me.didit.sdk.features.face.flow.isActiveLivenessStep
import me.didit.sdk.features.face.models.ActiveLivenessErrorCode
import me.didit.sdk.features.face.ui.SelfieIntroMode
import me.didit.sdk.features.face.ui.selfieIntroMode
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.LivenessMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.flow.ErrorConfig
import me.didit.sdk.ui.flow.FeatureType

internal class FaceCoordinator : ViewModel() {

    private var onComplete: ((SessionCurrentStep) -> Unit)? = null
    private var onResponse: ((NextStepResponse) -> Unit)? = null
    private var onActiveLivenessTransition: (() -> Unit)? = null
    private var onActiveLivenessReset: (() -> Unit)? = null
    private var onError: ((ErrorConfig) -> Unit)? = null

    /** The step we are running, captured in start(), used to choose the intro variant. */
    private var currentStep: SessionCurrentStep? = null

    /** Whether the workflow's features include ID verification. */
    var workflowHasDocument: Boolean = false
        private set

    /**
     * Computed from the cached session data at construction; start() computes it again from the
     * data it receives.
     */
    private val _currentScreen = MutableStateFlow(
        firstScreen(DiditSdk.sessionStepData)
    )
    val currentScreen: StateFlow<FaceScreen> = _currentScreen.asStateFlow()

    private val _isActiveLivenessInProgress = MutableStateFlow(false)
    val isActiveLivenessInProgress: StateFlow<Boolean> = _isActiveLivenessInProgress.asStateFlow()

    private val _errorToastMessage = MutableStateFlow<String?>(null)
    val errorToastMessage: StateFlow<String?> = _errorToastMessage.asStateFlow()

    /** Liveness method for the current step (captured in start()). */
    var livenessMethod: LivenessMethod = LivenessMethod.PASSIVE
        private set

    /** Elapsed-realtime timestamp captured at start(). */
    var stepStartedAtMs: Long = SystemClock.elapsedRealtime()
        private set

    /** Lazy; requires the SDK's application context to be set when first used. */
    val uploadManager: FaceUploadManager by lazy {
        // Throws IllegalStateException on first access when the context is missing; lazy does not
        // cache a failed attempt, so the next access tries again.
        FaceUploadManager(DiditSdk.applicationContext
            ?: error("DiditSdk not initialized"))
    }

    /** Scope for this coordinator's operations. */
    val operationScope: CoroutineScope
        get() = viewModelScope

    /** Active liveness WebView URL (null until resolved). */
    private val _activeLivenessUrl = MutableStateFlow<String?>(null)
    val activeLivenessUrl: StateFlow<String?> = _activeLivenessUrl.asStateFlow()

    /** Active liveness WebView readiness flag. */
    private val _isWebViewReady = MutableStateFlow(false)
    val isWebViewReady: StateFlow<Boolean> = _isWebViewReady.asStateFlow()

    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        onComplete = callback
    }

    fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        onResponse = callback
    }

    fun setOnActiveLivenessTransition(callback: () -> Unit) {
        onActiveLivenessTransition = callback
    }

    fun setOnActiveLivenessReset(callback: () -> Unit) {
        onActiveLivenessReset = callback
    }

    fun setOnError(callback: (ErrorConfig) -> Unit) {
        onError = callback
    }

    fun start(data: SessionStepData? = null) {
        val sessionData = data ?: DiditSdk.sessionStepData
        // Missing session data or method falls back to PASSIVE.
        livenessMethod = sessionData?.faceLivenessMethod ?: LivenessMethod.PASSIVE
        currentStep = sessionData?.currentStep
        // Null session data or null features count as no document step.
        workflowHasDocument = sessionData?.features?.contains(FeatureType.ID_VERIFICATION.value) == true
        stepStartedAtMs = SystemClock.elapsedRealtime()
        // Retakes from an earlier run of the step do not carry over.
        retakes.reset()
        FacePassiveEvents.startStep()
        _currentScreen.value = firstScreen(sessionData)
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FaceCoordinator] Started: livenessMethod=${livenessMethod.value}")
    }

    /** Biometric consent, when pending, is asked once before any capture starts. */
    private fun firstScreen(data: SessionStepData?): FaceScreen =
        if (data?.biometricConsent?.isPending == true) FaceScreen.CONSENT else FaceScreen.INTRO

    /** Whether the active step is an active-liveness step. */
    val isActiveLiveness: Boolean get() = isActiveLivenessStep(currentStep, livenessMethod)

    /** Intro variant for the current step. */
    fun introMode(): SelfieIntroMode = selfieIntroMode(currentStep, livenessMethod)

    /** Proceed from the intro to the capture screen. */
    fun proceedFromIntro() {
        _currentScreen.value = FaceScreen.CAPTURE
    }

    /** System/gesture back. Capture -> intro; consent and intro -> no-op. */
    fun goBack() {
        when (_currentScreen.value) {
            FaceScreen.CAPTURE -> {
                // Leaving capture clears retake state, so the next capture starts fresh.
                retakes.reset()
                _currentScreen.value = FaceScreen.INTRO
            }
            // Back is ignored on these screens; the caller decides whether to leave the step.
            FaceScreen.CONSENT, FaceScreen.INTRO -> Unit
        }
    }

    /** Consent given: move on to the intro. */
    fun consentGiven() {
        _currentScreen.value = FaceScreen.INTRO
    }

    /** Consent flow ended with a response: complete the step with it. */
    fun consentEnded(response: NextStepResponse) {
        complete(response)
    }

    /** Shows consent again, clearing uploads and retakes so a retry starts clean. */
    fun requireConsent() {
        // Touches the lazy upload manager, so this needs the SDK application context.
        uploadManager.reset()
        retakes.reset()
        _currentScreen.value = FaceScreen.CONSENT
    }

    /** Camera could not start at all: toast + go back. */
    fun handleCameraStartFailure() {
        _errorToastMessage.value = "face_liveness_timeout"
        // From CAPTURE this returns to the intro; on CONSENT or INTRO the screen stays and only
        // the toast shows.
        goBack()
    }

    /**
     * Builds the session URL for the active-liveness WebView, optionally carrying
     * a one-time `&handoff=` id.
     */
    fun buildActiveLivenessURL(handoffId: String? = null): String? {
        val baseUrl = ApiConfig.sessionPageUrl() ?: run {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FaceCoordinator] Cannot build active liveness URL - no session token")
            return null
        }
        // Example: handoffId "h1" gives "<base>?client=didit-sdk&handoff=h1"; null gives
        // "<base>?client=didit-sdk".
        val handoff = handoffId?.let { "&handoff=$it" }.orEmpty()
        return "$baseUrl?client=didit-sdk$handoff"
    }

    /** Resolves the handoff id and publishes the WebView URL; cancelled on restart or dispose. */
    private var livenessHandoffJob: Job? = null

    /** Starts active liveness: resets WebView state, starts the watchdog and resolves the URL. */
    fun startActiveLiveness() {
        // Set before the watchdog starts: its loop runs only while this flag is true, so a later
        // order would end the watchdog at once.
        _isActiveLivenessInProgress.value = true
        _isWebViewReady.value = false
        startActiveLivenessWatchdog()
        // Cancelling the previous job before clearing the URL keeps a handoff from an earlier
        // start from publishing its URL after this one.
        livenessHandoffJob?.cancel()
        _activeLivenessUrl.value = null
        livenessHandoffJob = viewModelScope.launch {
            val handoffId = requestLivenessHandoff()
            // A failed build publishes "" instead of null, so the value is always non-null once
            // resolution has finished.
            _activeLivenessUrl.value = buildActiveLivenessURL(handoffId) ?: ""
        }
    }

    /**
     * Requests a one-time handoff id for the active-liveness WebView. Null when
     * the SDK has no application context or session token.
     */
    private suspend fun requestLivenessHandoff(): String? {
        val context = DiditSdk.applicationContext ?: return null
        val token = DiditSdk.sessionToken ?: return null
        // FLASHING gets its own capture name; every other method uses the active one.
        val capture = if (livenessMethod == LivenessMethod.FLASHING) {
            "liveness_flash"
        } else {
            "liveness_active"
        }
        // The integrity capture may block, so it runs off the main thread.
        val captureIntegrity = withContext(Dispatchers.IO) {
            livenessCaptureIntegrity(capture)
        }
        return AppCheckProvider.livenessHandoff(context).requestHandoffId(token, captureIntegrity)
    }

    /** Polls the session while the active-liveness WebView is open. */
    private var activeLivenessWatchdogJob: Job? = null

    /**
     * Every 3 s while active liveness is in progress, fetches the current step and,
     * once the session has moved past the face step, recovers from the WebView.
     */
    private fun startActiveLivenessWatchdog() {
        activeLivenessWatchdogJob?.cancel()
        activeLivenessWatchdogJob = viewModelScope.launch {
            // The flag is checked again after the delay and after the fetch, because completion,
            // cancel or error can clear it while this coroutine is suspended.
            while (isActive && _isActiveLivenessInProgress.value) {
                delay(ACTIVE_LIVENESS_WATCHDOG_INTERVAL_MS)
                if (!_isActiveLivenessInProgress.value) return@launch
                // A failed fetch (null) is not fatal; the next tick tries again.
                val data = StepRecovery.fetchCurrentStep("active-liveness watchdog") ?: continue
                if (!_isActiveLivenessInProgress.value) return@launch
                // The session is still at a face step or a backend-only step, so keep polling.
                if (!sessionAdvancedPastFace(data)) continue
                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FaceCoordinator] Session advanced to ${data.currentStep.value} while the active-liveness webview was open, recovering")
                recoverActiveLiveness(data)
                return@launch
            }
        }
    }

    private fun stopActiveLivenessWatchdog() {
        activeLivenessWatchdogJob?.cancel()
        activeLivenessWatchdogJob = null
    }

    /**
     * True iff the fetched session is already past this face step (final, or at
     * a step that is neither a face step nor backend-only). Shared by the
     * watchdog and the active-liveness error handler.
     */
    private fun sessionAdvancedPastFace(data: SessionStepData): Boolean {
        // A final status counts as advanced whatever the current step is.
        if (data.status.isFinal) return true
        val cur = data.currentStep
        // Backend-only steps do not count as advanced, so callers keep waiting for them to settle.
        return !cur.isFaceStep() && !cur.isBackendOnly
    }

    /**
     * Ends active liveness and completes with the session's current step, or
     * FINISHED when the session is final.
     */
    private fun recoverActiveLiveness(data: SessionStepData) {
        // Both the watchdog and the error handler can reach this, so this guard lets only the
        // first one complete the step.
        if (!_isActiveLivenessInProgress.value) return
        stopActiveLivenessWatchdog()
        onActiveLivenessTransition?.invoke()
        _isActiveLivenessInProgress.value = false
        // A final session completes with FINISHED rather than whatever step it reports.
        complete(if (data.status.isFinal) SessionCurrentStep.FINISHED else data.currentStep)
    }

    fun dispose() {
        stopActiveLivenessWatchdog()
        livenessHandoffJob?.cancel()
        // After this, any launch on viewModelScope is cancelled before its body runs.
        viewModelScope.cancel()
    }

    /** Marks the active-liveness WebView as ready. */
    fun onWebViewReady() {
        _isWebViewReady.value = true
    }

    /**
     * Called when the active-liveness WebView reports completion. Re-reads the
     * session step and completes with it (FINISHED when the session is final);
     * on an error or empty response, resets to the intro with an error toast.
     */
    fun handleActiveLivenessComplete() {
        // Ignores a late or repeated completion report once active liveness has already ended, so
        // the step cannot complete twice.
        if (!_isActiveLivenessInProgress.value) return
        stopActiveLivenessWatchdog()
        onActiveLivenessTransition?.invoke()
        _isActiveLivenessInProgress.value = false

        viewModelScope.launch {
            try {
                val apiService = me.didit.sdk.DiditSdk.apiService
                    ?: throw Exception("API not initialized")
                val response = apiService.getSessionStep(me.didit.sdk.DiditSdk.languageCode)
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        val updatedData = SessionStepData.from(body)
                        // The shared session data is refreshed before completing; the plain
                        // complete(step) path does not touch it.
                        DiditSdk.updateSessionStepData(updatedData)

                        val nextStep = when {
                            // A final session status ends the flow.
                            updatedData.status.isFinal -> {
                                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FaceCoordinator] Session is ${updatedData.status} after active liveness — finishing")
                                SessionCurrentStep.FINISHED
                            }
                            else -> updatedData.currentStep
                        }

                        complete(nextStep)
                    } else {
                        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FaceCoordinator] Active liveness revalidation - empty response")
                        onActiveLivenessReset?.invoke()
                        _errorToastMessage.value = "Verification failed"
                        _currentScreen.value = FaceScreen.INTRO
                    }
                } else {
                    if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FaceCoordinator] Active liveness revalidation failed: ${response.code()}")
                    onActiveLivenessReset?.invoke()
                    _errorToastMessage.value = "Verification failed"
                    _currentScreen.value = FaceScreen.INTRO
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FaceCoordinator] Active liveness revalidation error: ${e.message}")
                onActiveLivenessReset?.invoke()
                // The exception's own message becomes the toast text; "Verification failed" is
                // used only when the message is null.
                _errorToastMessage.value = e.message ?: "Verification failed"
                _currentScreen.value = FaceScreen.INTRO
            }
        }
    }

    /**
     * Called on an active-liveness WebView error. Re-reads the session step: if it
     * has moved past the face step, the error is treated as completion; at a
     * backend-only step the watchdog keeps polling; otherwise resets to the intro
     * with the error's message.
     */
    fun handleActiveLivenessError(code: String, message: String?) {
        val errorCode = ActiveLivenessErrorCode.from(code)
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FaceCoordinator] Active liveness error: ${errorCode.code} - ${message ?: "no message"}")
        // Stopped first so the watchdog cannot recover on its own while this error is being
        // checked against the session.
        stopActiveLivenessWatchdog()
        viewModelScope.launch {
            val data = StepRecovery.fetchCurrentStep("active-liveness error ${errorCode.code}")
            when {
                // A failed fetch (null) matches neither of the first two branches and falls
                // through to the reset.
                data != null && sessionAdvancedPastFace(data) -> {
                    if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FaceCoordinator] Session already at ${data.currentStep.value}, treating stale active-liveness error as completion")
                    recoverActiveLiveness(data)
                }
                // The fetched step is backend-only, so the error may be stale until that step
                // settles.
                data != null && data.currentStep.isBackendOnly -> {
                    if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FaceCoordinator] Session at backend step ${data.currentStep.value} after active-liveness error, waiting for it to settle")
                    // Backend step still running: close the liveness UI and keep polling.
                    onActiveLivenessTransition?.invoke()
                    startActiveLivenessWatchdog()
                }
                else -> {
                    onActiveLivenessReset?.invoke()
                    // Only this branch clears the flag; the recovery branch clears it inside
                    // recoverActiveLiveness.
                    _isActiveLivenessInProgress.value = false
                    _errorToastMessage.value = errorCode.userMessageToken(message)
                    _currentScreen.value = FaceScreen.INTRO
                }
            }
        }
    }

    /** Active liveness cancelled: back to the intro with a toast. */
    fun handleActiveLivenessCancelled() {
        stopActiveLivenessWatchdog()
        // The URL and handoff job are not touched here; the next startActiveLiveness() resets
        // them.
        _isActiveLivenessInProgress.value = false
        _errorToastMessage.value = "face_verification_cancelled"
        _currentScreen.value = FaceScreen.INTRO
    }

    fun clearErrorToast() {
        _errorToastMessage.value = null
    }

    /** Upload succeeded with a next step. */
    fun handleUploadSuccess(nextStep: SessionCurrentStep) {
        complete(nextStep)
    }

    /** Upload succeeded with a full response: hand it on. */
    fun handleUploadSuccess(response: NextStepResponse) {
        complete(response)
    }

    /** Continue to the given next step. */
    fun handleUploadContinue(nextStep: SessionCurrentStep) {
        complete(nextStep)
    }

    /** Retake state for the capture flow; reset on start, back and consent. */
    val retakes = CaptureRetakes()

    /** Upload failed: hand the error to the caller. */
    fun handleUploadFailure(config: ErrorConfig) {
        onError?.invoke(config)
    }

    private fun updateSessionFromResponse(response: NextStepResponse) {
        val current = DiditSdk.sessionStepData ?: return
        DiditSdk.updateSessionStepData(response.applyTo(current))
    }

    // Direct complete() - does not touch the shared cached SessionStepData.
    private fun complete(nextStep: SessionCurrentStep) {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FaceCoordinator] Face step complete, next step: $nextStep")
        onComplete?.invoke(nextStep)
    }

    // Prefers the response callback; otherwise falls back to onComplete with the next step.
    private fun complete(response: NextStepResponse) {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FaceCoordinator] Face step complete, next step: ${response.nextStepEnum}")
        // Copied to a local so it can be smart-cast; a mutable property cannot be.
        val respond = onResponse
        if (respond != null) {
            respond(response)
        } else {
            // With no response callback set, only the next step is passed on and the rest of the
            // response is dropped.
            onComplete?.invoke(response.nextStepEnum)
        }
    }

    private companion object {
        /** Active-liveness watchdog poll interval. */
        const val ACTIVE_LIVENESS_WATCHDOG_INTERVAL_MS = 3_000L
    }
}
