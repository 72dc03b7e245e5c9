package me.didit.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

import com.google.gson.JsonParser

import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.didit.sdk.core.appcheck.AppCheckProvider
import me.didit.sdk.core.localization.CopyOverrides
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.VerificationApiService
import me.didit.sdk.core.state.FeatureTrackingState
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.core.utils.SessionCaptureFiles
import me.didit.sdk.core.wallet.WalletOwnershipLauncherLoader
import me.didit.sdk.features.bank.link.BankLinkEvent
import me.didit.sdk.features.bank.link.BankLinkPresenter
import me.didit.sdk.features.bank.link.BankLinkResult
import me.didit.sdk.features.document.camera.CameraChoiceKind
import me.didit.sdk.features.investigator.InvestigatorActivity
import me.didit.sdk.features.investigator.InvestigatorLink
import me.didit.sdk.features.investigator.InvestigatorLinkKind
import me.didit.sdk.features.sandbox.SandboxCatalogRepository
import me.didit.sdk.features.signature.parseServerTime
import me.didit.sdk.models.SessionCreationPayload
import me.didit.sdk.models.session.EventFlowStep
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.models.session.SessionStepRaw
import me.didit.sdk.signals.DiditEvent
import me.didit.sdk.signals.DiditSignals
import me.didit.sdk.transactions.DiditTransactionOptions
import me.didit.sdk.transactions.DiditTransactionPayload
import me.didit.sdk.transactions.DiditTransactionResult
import me.didit.sdk.transactions.TransactionActionLauncher
import me.didit.sdk.transactions.TransactionApi
import me.didit.sdk.ui.VerificationActivity
import me.didit.sdk.ui.screens.StartFailure
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Main entry point for the Didit KYC SDK.
 *
 * This SDK provides identity verification capabilities by connecting to the Didit API.
 * Each verification session uses a unique token that you generate from your backend.
 *
 * Usage:
 * ```kotlin
 * // 1. Initialize in your Application class (once)
 * DiditSdk.initialize(this)
 *
 * // 2. Start verification with a token
 * DiditSdk.startVerification("your-session-token") { result ->
 *     when (result) {
 *         is VerificationResult.Completed -> { ... }
 *         is VerificationResult.Cancelled -> { ... }
 *         is VerificationResult.Failed -> { ... }
 *     }
 * }
 * ```
 */
object DiditSdk {

    // State
    private val _state = MutableStateFlow<DiditSdkState>(DiditSdkState.Idle)
    val state: StateFlow<DiditSdkState> = _state.asStateFlow()

    // Configuration
    var configuration: Configuration? = null
        private set

    var isInitialized: Boolean = false
        private set

    // Callback
    private var onComplete: ((VerificationResult) -> Unit)? = null

    // Integrator application context (set by [initialize]).
    internal var applicationContext: Context? = null

    // Session data from step/session response (shared across activities)
    internal var sessionStepData: SessionStepData? = null
        set(value) {
            // Comparing session ids decides whether the remembered event step belongs to this
            // session. Two nulls count as the same session. A change of id drops the old step
            // before the new value is looked at, so a new session's own event step is not wiped.
            val isNewSession = value?.sessionId != field?.sessionId
            if (isNewSession) lastEventFeatureStep = null
            // Only event-feature steps are remembered. When the current step later moves to a
            // non-event step, getEventFlowStep can still fall back on the last event step of the
            // same session.
            value?.currentStep?.takeIf { it.isEventFeatureStep }?.let {
                lastEventFeatureStep = it
            }
            field = value
            // Clearing the step data also resets geolocation. A non-null value pushes its session
            // id and detected country, so location state always follows the current session.
            if (value == null) {
                GeolocationManager.reset()
            } else {
                GeolocationManager.update(value.sessionId, value.detectedCountry)
            }
        }

    // Scope for network operations
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * This is kept so completeVerification can cancel a start still in flight.
     */
    private var startJob: Job? = null

    // Start-screen state: drives the loading/error start screens and lets Retry re-run
    // the start in place via [lastStart].
    private var lastStart: (() -> Unit)? = null

    /**
     * Volatile makes this flag visible across threads, since it may be read off the main thread.
     */
    @Volatile
    internal var showsStartScreens = false

    private var startError: VerificationError? = null

    /**
     * NETWORK is the default failure kind until a start fails with a status code.
     */
    private val _startFailure = MutableStateFlow(StartFailure.NETWORK)
    internal val startFailure: StateFlow<StartFailure> = _startFailure.asStateFlow()

    // Set when session creation is rejected because the user has no attempts left.
    private var blockedResult: VerificationResult? = null

    // Wall-clock time at which the blocked user's attempts reset.
    private val _triesUsedUpUntil = MutableStateFlow<Long?>(null)
    internal val triesUsedUpUntil: StateFlow<Long?> = _triesUsedUpUntil.asStateFlow()

    private var lastEventFeatureStep: SessionCurrentStep? = null

    // Incremented on every session token change.
    @Volatile
    private var sessionGeneration: Long = 0

    // API client (shared across activities)
    internal var apiService: VerificationApiService? = null

    private var activeSessionToken: String? = null

    // Session token of the current verification.
    var sessionToken: String?
        get() = activeSessionToken
        /**
         * Every assignment bumps the generation, even null or the same token. Work started under
         * an older generation can compare currentSessionGeneration and see that the session
         * changed under it.
         */
        private set(value) {
            activeSessionToken = value
            sessionGeneration++
        }

    /**
     * Initialize the SDK. Call once, e.g. from your Application class.
     */
    fun initialize(context: Context) {
        // A second call is ignored. The context and services from the first call stay in use.
        if (isInitialized) {
            if (SdkLogger.isEnabled) Log.w("DiditSDK", "DiditSdk already initialized")
            return
        }
        // Only the application context is kept, so holding it in this object does not retain an
        // Activity.
        applicationContext = context.applicationContext
        ApiClient.initialize(context.applicationContext)
        apiService = ApiClient.createService(VerificationApiService::class.java)
        GeolocationManager.initialize(context.applicationContext)
        DiditSignals.initialize(context.applicationContext)
        // The flag is set last. If an earlier step throws, the SDK stays uninitialized and
        // initialize can run again.
        isInitialized = true
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "DiditSdk initialized")
    }

    /** Session fixture injection is not available in this build; always throws. */
    internal fun startVerificationFromDebugFixture(
        raw: SessionStepRaw,
        configuration: Configuration?,
        apiBaseUrl: String? = null,
        onResult: (VerificationResult) -> Unit
    ) {
        // This always throws, whatever the arguments.
        throw IllegalStateException("Session fixture injection is unavailable in release builds")
    }

    /**
     * Start a verification session with a specific token.
     *
     * Call this method each time you need to verify a user.
     * The token should be generated from your backend by calling the Didit API.
     *
     * @param token The session token obtained from your backend
     * @param configuration Optional configuration (uses defaults if null)
     * @param onResult Callback invoked when the verification ends for any reason:
     *   - [VerificationResult.Completed] if the user finished the steps (the server's verdict is in [SessionData]).
     *   - [VerificationResult.Cancelled] if the user backed out mid-flow (the partial state is in [SessionData]).
     *   - [VerificationResult.Failed] if a network/state error prevented the SDK from running.
     */
    fun startVerification(
        token: String,
        configuration: Configuration? = null,
        onResult: (VerificationResult) -> Unit
    ) {
        if (!ensureInitialized(onResult)) return

        // The configuration must be assigned before applyConfiguration, which reads the field. A
        // null argument falls back to the defaults.
        this.configuration = configuration ?: Configuration.DEFAULT
        // A new start replaces any earlier callback. That earlier callback is never invoked.
        this.onComplete = onResult
        applyConfiguration()
        FeatureTrackingState.reset()
        ThemeManager.reset()
        SandboxCatalogRepository.reset()
        SessionCaptureFiles.begin(checkNotNull(applicationContext))
        // The token is stored here before the request. The workflow overload only gets its token
        // once session creation succeeds.
        this.sessionToken = token
        ApiClient.setSessionToken(token)
        AppCheckProvider.warmUp(checkNotNull(applicationContext))
        begin {
            _state.value = DiditSdkState.Loading
            fetchSessionStep()
        }
    }

    /**
     * Start a verification session from a workflow ID.
     *
     * The SDK automatically generates a device ID, builds the device payload,
     * and creates a session, then fetches the step data.
     *
     * @param workflowId The workflow UUID
     * @param vendorData Optional vendor/user identifier
     * @param configuration Optional configuration (uses defaults if null)
     * @param onResult Callback invoked when the verification ends for any reason:
     *   - [VerificationResult.Completed] if the user finished the steps (the server's verdict is in [SessionData]).
     *   - [VerificationResult.Cancelled] if the user backed out mid-flow (the partial state is in [SessionData]).
     *   - [VerificationResult.Failed] if a network/state error prevented the SDK from running.
     */
    fun startVerification(
        workflowId: String,
        vendorData: String? = null,
        configuration: Configuration? = null,
        onResult: (VerificationResult) -> Unit
    ) {
        if (!ensureInitialized(onResult)) return

        this.configuration = configuration ?: Configuration.DEFAULT
        this.onComplete = onResult
        applyConfiguration()
        FeatureTrackingState.reset()
        ThemeManager.reset()
        SandboxCatalogRepository.reset()
        SessionCaptureFiles.begin(checkNotNull(applicationContext))
        // No token is set here. The session token comes from the create-session response.
        begin {
            _state.value = DiditSdkState.CreatingSession
            createSessionAndStart(workflowId, vendorData)
        }
    }

    /** Guard shared by both [startVerification] overloads. */
    private fun ensureInitialized(onResult: (VerificationResult) -> Unit): Boolean {
        if (!isInitialized) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "DiditSdk not initialized. Call DiditSdk.initialize() first.")
            onResult(VerificationResult.Failed(VerificationError.NotInitialized, null))
            return false
        }
        return true
    }

    // Remember how this flow started so Retry can re-run it in place.
    private fun begin(start: () -> Unit) {
        // The closure is stored before it runs, so Retry is possible even if the start fails
        // synchronously.
        lastStart = start
        startJob?.cancel()
        start()
    }

    private fun applyConfiguration() {
        val config = configuration ?: return
        SdkLogger.isEnabled = config.loggingEnabled

        if (config.fontFamily != null) {
            applicationContext?.let { context ->
                try {
                    // getIdentifier returns 0 when no font resource has that name. That case is
                    // logged, and the previously set font stays.
                    val fontResId = context.resources.getIdentifier(
                        config.fontFamily, "font", context.packageName
                    )
                    if (fontResId != 0) {
                        val fontFamily = FontFamily(Font(fontResId))
                        DiditTypography.setFontFamily(fontFamily)
                        if (SdkLogger.isEnabled) Log.i("DiditSDK", "Custom font applied: ${config.fontFamily}")
                    } else {
                        if (SdkLogger.isEnabled) Log.w("DiditSDK", "Font resource not found: ${config.fontFamily}")
                    }
                } catch (e: Exception) {
                    if (SdkLogger.isEnabled) Log.e("DiditSDK", "Failed to apply custom font: ${e.message}")
                }
            }
        } else {
            // Without a configured font, any font from a previous start is reset so it does not
            // carry over.
            DiditTypography.resetFont()
        }

        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "Configuration applied: logging=${config.loggingEnabled}, font=${config.fontFamily ?: "default"}")
        }
    }

    /** Fetches the current session step; no session creation. */
    private fun fetchSessionStep() {
        startJob = scope.launch {
            try {
                val locale = configuration?.languageLocale?.code
                    ?: SupportedLanguage.fromDeviceLocale().code

                if (SdkLogger.isEnabled) Log.d("DiditSDK", "Fetching session step with lang=$locale")

                // A null response means apiService was never created, which only happens before
                // initialize.
                val response = apiService?.getSessionStep(lang = locale)

                if (response == null) {
                    handleError("API service not available")
                    return@launch
                }

                if (response.isSuccessful) {
                    val data = response.body()
                    if (data != null) {
                        sessionStepData = SessionStepData.from(data)

                        sessionStepData?.whiteLabel?.let { whiteLabel ->
                            if (SdkLogger.isEnabled) {
                                Log.d("DiditSDK", "Applying white label: isActive=${whiteLabel.isActive}, appName=${whiteLabel.appName}")
                            }
                            ThemeManager.applyWhiteLabel(whiteLabel)
                        }

                        _state.value = DiditSdkState.Ready
                        if (SdkLogger.isEnabled) Log.i("DiditSDK", "Session step loaded: ${sessionStepData?.currentStep}")
                        // Stale capture crashes are reported only once a step has loaded
                        // successfully.
                        EventService.reportStaleCaptureCrash()
                    } else {
                        handleError("Empty response from server")
                    }
                } else {
                    val errorBody = response.errorBody()?.string() ?: "Unknown error"
                    val code = response.code()
                    // A 403 is reported as an expired session. Other codes keep the default error
                    // and only map the code to a start-failure kind.
                    if (code == 403) {
                        handleError("Session expired", VerificationError.SessionExpired, StartFailure.of(code))
                    } else {
                        handleError("API error ($code): $errorBody", failure = StartFailure.of(code))
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation must propagate and must not fall into the generic catch below.
                // Otherwise completeVerification's cancel would turn into a NetworkError state.
                throw e
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "Failed to fetch session step: ${e.message}")
                handleError(e.message ?: "Network error", VerificationError.NetworkError)
            }
        }
    }

    private fun createSessionAndStart(workflowId: String, vendorData: String?) {
        startJob = scope.launch {
            try {
                val context = applicationContext
                if (context == null) {
                    handleError("Application context not available")
                    return@launch
                }

                // Generate device ID
                val deviceId = DeviceIdentifier.getDeviceId(context)

                // Get language
                val language = configuration?.languageLocale?.code
                    ?: SupportedLanguage.fromDeviceLocale().code

                // Build the device payload off the main thread
                val devicePayload = DeviceIdentifier.makePayloadOnIo(context)

                val payload = SessionCreationPayload(
                    vendorData = vendorData,
                    lang = language,
                    deviceId = deviceId,
                    deviceData = devicePayload
                )

                val endpoint = ApiConfig.Endpoints.workflowSession(workflowId)
                val fullUrl = ApiConfig.url(endpoint)
                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[createSession] POST $fullUrl")
                if (SdkLogger.isEnabled) Log.d("DiditSDK", "[createSession] Payload: lang=$language, vendorData=$vendorData")

                val response = apiService?.createSession(
                    url = fullUrl,
                    deviceId = deviceId,
                    payload = payload
                )

                if (response == null) {
                    handleError("API service not available")
                    return@launch
                }

                if (response.isSuccessful) {
                    val data = response.body()
                    if (data != null) {
                        // Pre-flight check: `can_retry == false` with a terminal status
                        // ends the flow with a `RetryBlocked` failed result.
                        val terminalStatuses = setOf("Declined", "Expired", "Abandoned", "Kyc Expired")
                        // Only an explicit false blocks the user. A null canRetry, or a status
                        // outside the exact strings above, continues with session creation.
                        if (data.canRetry == false && data.status in terminalStatuses) {
                            if (SdkLogger.isEnabled) {
                                Log.w("DiditSDK", "[createSession] User is retry-blocked (status: ${data.status}, attempts: ${data.retryAttemptsUsed}/${data.maxRetryAttempts})")
                            }
                            val blocked = VerificationResult.Failed(
                                error = VerificationError.RetryBlocked,
                                session = SessionData(
                                    sessionId = data.sessionId,
                                    status = VerificationStatus.DECLINED
                                )
                            )
                            _state.value = DiditSdkState.Error("Maximum verification attempts reached")
                            val resetsAt = parseServerTime(data.retryResetsAt)
                            // The result is held back only when the start screens are showing and
                            // the reset time parsed. leaveStart then delivers it. In every other
                            // case the flow ends at once with the blocked result.
                            if (showsStartScreens && resetsAt != null) {
                                // Keep the start screens up and expose when the attempts reset.
                                blockedResult = blocked
                                _triesUsedUpUntil.value = resetsAt
                            } else {
                                completeVerification(blocked)
                            }
                            return@launch
                        }

                        // Store session token
                        sessionToken = data.sessionToken
                        ApiClient.setSessionToken(data.sessionToken)
                        AppCheckProvider.warmUp(checkNotNull(applicationContext))

                        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[createSession] Success - session: ${data.sessionId}")

                        // Check if session_step is included (optimized flow)
                        val sessionStep = data.sessionStep
                        if (sessionStep != null) {
                            // Optimized flow - step data included
                            sessionStepData = SessionStepData.from(sessionStep)

                            sessionStepData?.whiteLabel?.let { whiteLabel ->
                                if (SdkLogger.isEnabled) {
                                    Log.d("DiditSDK", "Applying white label (optimized): isActive=${whiteLabel.isActive}, appName=${whiteLabel.appName}")
                                }
                                ThemeManager.applyWhiteLabel(whiteLabel)
                            }

                            _state.value = DiditSdkState.Ready
                            if (SdkLogger.isEnabled) {
                                Log.i("DiditSDK", "Session step loaded (optimized): ${sessionStepData?.currentStep}")
                            }
                            EventService.reportStaleCaptureCrash()
                        } else {
                            // Fallback: fetch step data separately
                            _state.value = DiditSdkState.Loading
                            // This replaces startJob with the nested fetch job, so a later cancel
                            // targets the request still running.
                            fetchSessionStep()
                        }
                    } else {
                        handleError("Empty response from server")
                    }
                } else {
                    val errorBody = response.errorBody()?.string() ?: "Unknown error"
                    val code = response.code()
                    if (SdkLogger.isEnabled) Log.e("DiditSDK", "[createSession] Failed with status $code - Response: $errorBody")

                    // Try to extract meaningful error message from JSON response
                    val errorMessage = try {
                        // If the body is not a JSON object, or a field is not a plain string, the
                        // exception is swallowed. The message then falls back to the status code
                        // and raw body.
                        JsonParser.parseString(errorBody).asJsonObject.let { json ->
                            json.get("detail")?.asString
                                ?: json.get("message")?.asString
                                ?: json.get("error")?.asString
                        }
                    } catch (e: Exception) {
                        null
                    }

                    handleError(
                        errorMessage ?: "Failed to create session ($code): $errorBody",
                        failure = StartFailure.of(code)
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "Failed to create session: ${e.message}")
                handleError(e.message ?: "Network error", VerificationError.NetworkError)
            }
        }
    }

    private fun handleError(
        message: String,
        error: VerificationError? = null,
        failure: StartFailure = StartFailure.NETWORK
    ) {
        if (SdkLogger.isEnabled) Log.e("DiditSDK", message)
        // Without an explicit error, the message is wrapped as Unknown. leaveStart later delivers
        // it as the failure reason.
        startError = error ?: VerificationError.Unknown(message)
        _startFailure.value = failure
        _state.value = DiditSdkState.Error(message)
    }

    internal fun completeVerification(result: VerificationResult) {
        // The callback is taken and cleared before anything else, so it runs at most once. A
        // second call, for example cancel after an error, finds null and only resets state.
        val callback = onComplete
        onComplete = null
        // Cancelling the start job stops a pending fetch or create. The CancellationException
        // rethrow in those jobs keeps this from being reported as a start error.
        startJob?.cancel()
        startJob = null
        SessionCaptureFiles.end()

        if (SdkLogger.isEnabled) Log.i("DiditSDK", "Verification completed: $result")

        // Reset state
        _state.value = DiditSdkState.Idle
        // Clearing the token also bumps the session generation, which marks in-flight work of the
        // finished session as stale.
        sessionToken = null
        sessionStepData = null
        selectedDocumentCountry = null
        chosenCameraIds.clear()
        ApiClient.setSessionToken(null)
        FeatureTrackingState.reset()

        // Clear start-screen state
        lastStart = null
        startError = null
        showsStartScreens = false
        blockedResult = null
        _triesUsedUpUntil.value = null

        // The callback runs last, after all state is reset. The integrator can therefore start a
        // new verification from inside it without that session being wiped afterwards.
        callback?.invoke(result)
    }

    /**
     * Launch the verification UI.
     *
     * Call this after [startVerification] has been called.
     * The UI will be displayed in a full-screen activity.
     *
     * @param activity The current activity from which to launch the UI
     */
    fun launchVerificationUI(activity: Activity) {
        // Idle means neither start overload has run, or the last flow already completed. There is
        // nothing to show then.
        if (_state.value == DiditSdkState.Idle) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "Cannot launch UI - no verification started")
            return
        }

        // If the session isn't Ready yet, VerificationActivity shows the loading/error
        // start screens until the load lands.
        showsStartScreens = _state.value != DiditSdkState.Ready

        if (SdkLogger.isEnabled) Log.i("DiditSDK", "Launching verification UI")
        val intent = Intent(activity, VerificationActivity::class.java)
        activity.startActivity(intent)
    }

    /**
     * Cancel the current verification.
     *
     * The callback will receive [VerificationResult.Cancelled].
     */
    fun cancelVerification() {
        // Before any step data has loaded, the Cancelled result carries null session data.
        val sessionData = sessionStepData?.let {
            SessionData(
                sessionId = it.sessionId,
                status = VerificationStatus.fromRawValue(it.status.displayText)
            )
        }
        completeVerification(VerificationResult.Cancelled(sessionData))
    }

    /** Whether the loading/error start screens are currently showing. */
    internal fun isShowingStartScreens(): Boolean = showsStartScreens

    /** Retry a failed session start in place. */
    internal fun retryStart() {
        // Retry re-runs the whole stored closure, which sets the state and launches a new request.
        // After completeVerification, lastStart is null and this does nothing.
        startError = null
        lastStart?.invoke()
    }

    /** Leave the start-error screen: call the completion with the stored result. */
    internal fun leaveStart() {
        // Precedence is: the held retry-blocked result first, then a Failed with the stored start
        // error (NetworkError if none), otherwise a Cancelled with no session data.
        val result = blockedResult ?: if (_state.value is DiditSdkState.Error) {
            VerificationResult.Failed(startError ?: VerificationError.NetworkError, null)
        } else {
            VerificationResult.Cancelled(null)
        }
        completeVerification(result)
    }

    /** Return from an error back to idle. */
    fun dismissError() {
        // Only an Error state is reset. Loading, Ready and Idle stay as they are.
        if (_state.value is DiditSdkState.Error) {
            _state.value = DiditSdkState.Idle
        }
    }

    /**
     * Get the current event flow step of the session.
     */
    internal fun getEventFlowStep(): EventFlowStep? = sessionStepData?.eventFlowStep(lastEventFeatureStep)

    /**
     * Callers capture this value and compare it later to detect a session change.
     */
    internal fun currentSessionGeneration(): Long = sessionGeneration

    // Document country the user selected.
    internal var selectedDocumentCountry: String? = null

    // Camera the user picked per capture slot, keyed by [CameraChoiceKind].
    private val chosenCameraIds = mutableMapOf<CameraChoiceKind, String>()

    internal fun rememberChosenCamera(kind: CameraChoiceKind, cameraId: String) {
        // Each capture kind keeps only the last chosen camera. The map is cleared when the
        // verification completes.
        chosenCameraIds[kind] = cameraId
    }

    internal fun getChosenCameraId(kind: CameraChoiceKind): String? = chosenCameraIds[kind]

    /**
     * Get the session ID for the current verification flow.
     * Returns null if verification has not started yet.
     */
    fun getSessionId(): String? = sessionStepData?.sessionId

    /**
     * Update session step data (used by activities to share state).
     */
    internal fun updateSessionStepData(data: SessionStepData) {
        // Assigning through the setter also updates the remembered event step and geolocation.
        sessionStepData = data
        data.whiteLabel?.let { ThemeManager.applyWhiteLabel(it) }
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "Session step data updated: step=${data.currentStep}, status=${data.status}")
        }
    }

    /**
     * The current language code for API requests.
     */
    internal val languageCode: String
        get() = configuration?.languageLocale?.code
            ?: SupportedLanguage.fromDeviceLocale().code

    /**
     * Update the language locale and reapply the session's copy overrides.
     */
    internal fun updateLanguage(newLanguage: SupportedLanguage) {
        val current = configuration ?: return
        // The configuration is replaced with a copy. Nothing happens before a configuration
        // exists.
        configuration = current.copy(languageLocale = newLanguage)
        sessionStepData?.let { data ->
            CopyOverrides.apply(
                overrides = data.whiteLabel?.copyOverrides,
                language = newLanguage,
                appName = data.whiteLabel?.appName,
                features = data.features
            )
        }
    }

    /** The SDK language reduced to its base code (the part before "-"). */
    internal fun getBaseLanguageCode(): String {
        // For example, "pt-BR" gives "pt", and "en" stays "en".
        return languageCode.substringBefore("-")
    }

    /**
     * The locale of the language the SDK UI is rendered in.
     */
    internal val sdkLocale: Locale
        get() = (configuration?.languageLocale ?: SupportedLanguage.fromDeviceLocale()).locale

    /**
     * Application context configured with the SDK language. Null before `initialize()`.
     */
    internal fun getLocalizedContext(): Context? {
        val appContext = applicationContext ?: return null
        // The app's configuration is copied, so setting the SDK locale does not change the app's
        // own resources.
        val configuration = android.content.res.Configuration(appContext.resources.configuration)
        configuration.setLocale(sdkLocale)
        return appContext.createConfigurationContext(configuration)
    }

    /**
     * Submit a transaction evaluation.
     *
     * When [DiditTransactionOptions.autoLaunchAction] is set and the result requires wallet
     * ownership, the SDK launches that action.
     *
     * @param transactionToken The transaction token minted by your backend.
     * @param transaction The transaction data.
     * @param options Endpoint base URL and action options.
     * @return The evaluation result.
     */
    suspend fun submitTransaction(
        transactionToken: String,
        transaction: DiditTransactionPayload,
        options: DiditTransactionOptions = DiditTransactionOptions(),
    ): DiditTransactionResult {
        // This throws IllegalStateException before initialize instead of reporting through a
        // result.
        check(isInitialized) { "DiditSdk not initialized. Call DiditSdk.initialize() first." }
        val baseUrl = options.baseUrl ?: ApiConfig.baseUrl
        val result = TransactionApi.submit(baseUrl, transactionToken, transaction)
        // The action may launch before the result is returned to the caller.
        launchActionIfNeeded(result, transactionToken, baseUrl, options)
        return result
    }

    /**
     * Retrieve an existing transaction evaluation.
     */
    suspend fun getTransaction(
        transactionToken: String,
        transactionId: String,
        options: DiditTransactionOptions = DiditTransactionOptions(),
    ): DiditTransactionResult {
        check(isInitialized) { "DiditSdk not initialized. Call DiditSdk.initialize() first." }
        val baseUrl = options.baseUrl ?: ApiConfig.baseUrl
        val result = TransactionApi.fetch(baseUrl, transactionToken, transactionId)
        launchActionIfNeeded(result, transactionToken, baseUrl, options)
        return result
    }

    /**
     * Submit a behavioral event to Didit Signals.
     *
     * @return The value returned by the signals submission.
     */
    fun submitEvent(monitoringToken: String, event: DiditEvent, baseUrl: String? = null): String {
        check(isInitialized) { "DiditSdk not initialized. Call DiditSdk.initialize() first." }
        return DiditSignals.submitEvent(monitoringToken, event, baseUrl ?: ApiConfig.baseUrl)
    }

    /**
     * Opt in to WalletConnect.
     *
     * Requires the optional `me.didit:didit-sdk-wallet` module (or the full `me.didit:didit-sdk`)
     * and a WalletConnect project id. Call after [initialize].
     */
    fun enableWalletConnect(projectId: String) {
        // This is null before initialize, or if the stored context is not an Application.
        val application = applicationContext as? Application
        if (application == null) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[DiditSdk] enableWalletConnect called before initialize(); WalletConnect stays disabled")
            }
            return
        }
        // A null launcher means the wallet module is absent. WalletConnect then stays
        // unconfigured.
        val launcher = WalletOwnershipLauncherLoader.create() ?: run {
            if (SdkLogger.isEnabled) {
                Log.e(
                    "DiditSDK",
                    "[DiditSdk] enableWalletConnect requires the wallet module; " +
                        "add 'me.didit:didit-sdk-wallet' (or use the full 'me.didit:didit-sdk')"
                )
            }
            return
        }
        launcher.configure(application, projectId)
    }

    /**
     * Open the Didit Wallet Ownership flow.
     *
     * Independent of [startVerification]: present this at any time with a widget token minted
     * by your backend.
     *
     * @param widgetToken Widget token minted by your backend.
     * @param baseUrl Optional API base URL override (mirrors [submitEvent]).
     * @param onComplete Invoked when the flow closes with whether the wallet was verified.
     */
    fun presentWalletOwnership(
        widgetToken: String,
        baseUrl: String? = null,
        onComplete: ((Boolean) -> Unit)? = null
    ) {
        // Before initialize this returns without calling onComplete.
        val context = applicationContext ?: return
        val resolvedBaseUrl = baseUrl ?: ApiConfig.baseUrl
        val launcher = WalletOwnershipLauncherLoader.create() ?: run {
            if (SdkLogger.isEnabled) {
                Log.e(
                    "DiditSDK",
                    "[DiditSdk] presentWalletOwnership requires the wallet module; " +
                        "add 'me.didit:didit-sdk-wallet' (or use the full 'me.didit:didit-sdk')"
                )
            }
            // A missing wallet module is reported to the caller as not verified.
            onComplete?.invoke(false)
            return
        }
        launcher.present(context, widgetToken, resolvedBaseUrl) { verified -> onComplete?.invoke(verified) }
    }

    /**
     * Open an Investigator page from a link pasted by the user.
     *
     * @param link The Investigator link.
     * @param onClose Called when the Investigator page is dismissed.
     * @return true when the Investigator page was opened.
     */
    fun presentInvestigatorLink(link: String, onClose: (() -> Unit)? = null): Boolean =
        presentInvestigator(InvestigatorLink.parse(link), onClose)

    /**
     * Open the Investigator page of a single request.
     *
     * @param requestId The request id.
     * @param token The access token for the request.
     * @param onClose Called when the Investigator page is dismissed.
     * @return true when the Investigator page was opened.
     */
    fun presentInvestigatorRequest(
        requestId: String,
        token: String,
        onClose: (() -> Unit)? = null
    ): Boolean =
        presentInvestigator(
            InvestigatorLink.of(InvestigatorLinkKind.REQUEST, requestId, token),
            onClose
        )

    /**
     * Open the Investigator page of a decision.
     *
     * @param decisionId The decision id.
     * @param token The access token for the decision.
     * @param onClose Called when the Investigator page is dismissed.
     * @return true when the Investigator page was opened.
     */
    fun presentInvestigatorDecision(
        decisionId: String,
        token: String,
        onClose: (() -> Unit)? = null
    ): Boolean =
        presentInvestigator(
            InvestigatorLink.of(InvestigatorLinkKind.DECISION, decisionId, token),
            onClose
        )

    /**
     * Present the Bank Link widget.
     *
     * Forward the return deep link to [handleBankLinkReturn].
     *
     * @param activity   Activity to launch the widget from.
     * @param token      Workflow token minted by your backend.
     * @param onEvent    Optional intermediate-event callback.
     * @param onResult   Final-result callback.
     * @return false if the SDK was not initialized or the widget was not opened.
     */
    fun presentBankLink(
        activity: Activity,
        token: String,
        configuration: Configuration? = null,
        onEvent: (BankLinkEvent) -> Unit = {},
        onResult: (BankLinkResult) -> Unit
    ): Boolean {
        val context = applicationContext
        if (context == null) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DiditSdk] Bank Link not opened: call initialize() first")
            return false
        }
        // The resolved locale is always set. The explicit language is passed separately and is
        // null when the configuration does not choose one.
        val language = (configuration?.languageLocale ?: SupportedLanguage.fromDeviceLocale())
        return BankLinkPresenter.present(activity, token, language.locale, configuration?.languageLocale, onEvent, onResult)
    }

    /**
     * Resume a Bank Link widget.
     */
    fun resumeBankLink(
        activity: Activity,
        configuration: Configuration? = null,
        onEvent: (BankLinkEvent) -> Unit = {},
        onResult: (BankLinkResult) -> Unit
    ): Boolean {
        val language = (configuration?.languageLocale ?: SupportedLanguage.fromDeviceLocale())
        return BankLinkPresenter.resume(activity, language.locale, configuration?.languageLocale, onEvent, onResult)
    }

    /**
     * Deliver the Bank Link return deep link back to the SDK.
     *
     * @return true when the URI was handled as a Bank Link return.
     */
    fun handleBankLinkReturn(uri: Uri): Boolean = BankLinkPresenter.handleReturn(uri.toString())

    /**
     * Opens the Investigator page for a [link]. Returns false when there is nothing to open
     * or the SDK is not initialized.
     */
    private fun presentInvestigator(link: InvestigatorLink?, onClose: (() -> Unit)?): Boolean {
        val context = applicationContext
        // Both cases return false. The log names the reason.
        if (context == null || link == null) {
            if (SdkLogger.isEnabled) {
                Log.e(
                    "DiditSDK",
                    "[DiditSdk] Investigator page not opened: " +
                        (if (context == null) "call initialize() first" else "not an Investigator link, id or token")
                )
            }
            return false
        }
        InvestigatorActivity.present(context, link, ApiConfig.baseUrl, onClose)
        return true
    }

    /** Launches the wallet-ownership action when auto-launch is on and the result requires it. */
    private fun launchActionIfNeeded(
        result: DiditTransactionResult,
        transactionToken: String,
        baseUrl: String,
        options: DiditTransactionOptions,
    ) {
        // Only the exact action type "wallet_ownership" auto-launches, and only when the option is
        // on.
        if (options.autoLaunchAction && result.actionRequired?.type == "wallet_ownership") {
            TransactionActionLauncher.launch(result, transactionToken, baseUrl, options)
        }
    }

    /**
     * Returns a fixed greeting string.
     */
    @Deprecated("Use startVerification() instead", ReplaceWith("startVerification(token, configuration, onResult)"))
    fun getMessage(): String = "Hello from Didit SDK v1.0"
}
