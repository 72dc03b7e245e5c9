/*
 * Drives the KYB flow as a set of screens. start picks the first screen from the backend step and
 * the session data. Each screen action calls KybApi through outlivingTheScreen and writes the
 * result into state flows that the screens observe. Successful responses are routed by
 * handleNextStepResponse or by the document and poll routines. These either show another KYB
 * screen through navigateToKybStep or pass the next non-KYB step to the onComplete or onResponse
 * callback. Failed POSTs may re-fetch the session through StepRecovery and compare its
 * current_step with currentApiStep before moving on or showing an error.
 */
package me.didit.sdk.features.kyb

import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.KybApi
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybCompanyData
import me.didit.sdk.models.kyb.KybCompanySearchResult
import me.didit.sdk.models.kyb.KybDocumentUploadResponse
import me.didit.sdk.models.kyb.KybFieldsConfig
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload
import me.didit.sdk.models.kyb.KybSearchPayload
import me.didit.sdk.models.kyb.KybSearchResponse
import me.didit.sdk.models.kyb.KybSubmitPayload
import me.didit.sdk.models.kyb.hasBlockingKeyPeople
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Headless KYB flow coordinator.
 * Owns all KYB state and exposes it as StateFlows for the screens to observe.
 */
internal class KybCoordinator(
    /**
     * Scope that owns every API request this coordinator starts. Requests are launched on
     * it and awaited from the screen, so closing the KYB screen cancels the wait early but
     * never aborts the request — the backend POST and its local-state effects still finish.
     * When null, requests run inline in the caller's coroutine.
     */
    private val requestScope: CoroutineScope? = null,
) {

    /**
     * Draft store shared with the screens; showScreen reports each screen that is being left to it
     * through leave.
     */
    val drafts = KybDrafts()

    /** Session token for API calls; empty when none is set. */
    internal val sessionToken: String
        get() = DiditSdk.sessionToken ?: ""

    // ── Observable State ──

    private val _currentScreen = MutableStateFlow(KybScreen.SEARCH)
    /**
     * Starts on SEARCH until start or a request picks another screen; only showScreen writes the
     * backing flow.
     */
    val currentScreen: StateFlow<KybScreen> = _currentScreen.asStateFlow()

    /**
     * Set by a successful performSearch and merged by pollSearchStatus. It is cleared by
     * goBackToSearch and enterCompanyManually, and goBackFromManualEntry uses whether it is null
     * to choose between results and search.
     */
    private val _searchResponse = MutableStateFlow<KybSearchResponse?>(null)
    val searchResponse: StateFlow<KybSearchResponse?> = _searchResponse.asStateFlow()

    /**
     * Internal and mutable, unlike most backing flows here, so code elsewhere in the module can
     * write it; goBackToSearch and enterCompanyManually reset it to null.
     */
    internal val _selectedCompany = MutableStateFlow<KybCompanySearchResult?>(null)
    val selectedCompany: StateFlow<KybCompanySearchResult?> = _selectedCompany.asStateFlow()

    /**
     * Internal and mutable like the selected company, so the check result can be written from
     * outside this class within the module.
     */
    internal val _kybCheck = MutableStateFlow<KybCheckResponse?>(null)
    val kybCheck: StateFlow<KybCheckResponse?> = _kybCheck.asStateFlow()

    /**
     * Saved by searchCompany and enterCompanyManually, and also by start when resuming to
     * confirmation; searchSavedRegistrationNumberAsCompanyName reads it back as the payload
     * country.
     */
    private val _searchCountry = MutableStateFlow<String?>(null)
    @Suppress("unused")
    val searchCountry: StateFlow<String?> = _searchCountry.asStateFlow()
    /**
     * searchCompany stores the name exactly as typed, while enterCompanyManually stores it
     * trimmed.
     */
    private val _searchCompanyName = MutableStateFlow("")
    @Suppress("unused")
    val searchCompanyName: StateFlow<String> = _searchCompanyName.asStateFlow()
    /**
     * Read back by searchSavedRegistrationNumberAsCompanyName, which sends this value as a company
     * name instead.
     */
    private val _searchRegistrationNumber = MutableStateFlow("")
    @Suppress("unused")
    val searchRegistrationNumber: StateFlow<String> = _searchRegistrationNumber.asStateFlow()

    /**
     * Raised at the start of each request and lowered once the API call returns.
     * enterCompanyManually does nothing while it is true.
     */
    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Holds the message of the last failed request; cleared at the start of the next request and
     * by clearError.
     */
    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Becomes true only after a search failure accepted by kybSearchFailureFallsBackToManualEntry;
     * it is reset by each new search and by returning to search or entering a company manually.
     */
    private val _registryProviderUnavailable = MutableStateFlow(false)
    val registryProviderUnavailable: StateFlow<Boolean> = _registryProviderUnavailable.asStateFlow()

    /**
     * Last successful upload response; failures leave the previous value in place.
     */
    private val _documentUploadResponse = MutableStateFlow<KybDocumentUploadResponse?>(null)
    val documentUploadResponse: StateFlow<KybDocumentUploadResponse?> = _documentUploadResponse.asStateFlow()

    /**
     * Local copy of the session step data, replaced by start, uploads, NextStepResponse merges and
     * the poll and refresh routines; the accessors fall back to DiditSdk.sessionStepData while it
     * is null.
     */
    private val _sessionData = MutableStateFlow<SessionStepData?>(null)
    @Suppress("unused")
    val sessionData: StateFlow<SessionStepData?> = _sessionData.asStateFlow()

    // ── Configuration ──

    private var onComplete: ((SessionCurrentStep) -> Unit)? = null

    /** Receives the full response when KYB completes; [onComplete] is used when this is unset. */
    private var onResponse: ((NextStepResponse) -> Unit)? = null

    /** Called whenever the flow navigates to a backend KYB step. */
    private var onStepChanged: ((SessionCurrentStep) -> Unit)? = null

    // Backend step the coordinator is currently on; poll and recovery code compare against it
    // to tell whether the session has really advanced.
    private var currentApiStep: SessionCurrentStep = SessionCurrentStep.KYB_REGISTRY

    // ── Cache ──

    private val companyTypeOptionsByCountry = mutableMapOf<String, List<KybCompanyTypeOption>>()

    /** Run [request] on [requestScope] and wait for it there, or inline when there is none. */
    private suspend fun <T> outlivingTheScreen(request: suspend () -> T): T {
        // Without a scope, the request runs in the caller's coroutine and is cancelled together
        // with it.
        val scope = requestScope ?: return request()
        // Whatever the request returns or throws reaches the caller through await.
        return scope.async { request() }.await()
    }

    // ═══════════════════════════════════════════════════════════
    // Lifecycle
    // ═══════════════════════════════════════════════════════════

    fun start(step: SessionCurrentStep, stepData: SessionStepData? = null) {
        // Recorded first, so that later recovery and AML polling compare against the step the flow
        // was started on.
        currentApiStep = step
        // Explicit step data wins; otherwise the SDK-wide session data is used.
        _sessionData.value = stepData ?: DiditSdk.sessionStepData

        // Without any session data no screen is chosen, so currentScreen keeps its previous value,
        // which is SEARCH on a new coordinator.
        val data = _sessionData.value ?: return

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[KybCoordinator] Starting: step=${step.value}, status=${data.status}")
        }

        // Resume: check if awaiting associated parties (key people)
        if (isAwaitingAssociatedParties(data)) {
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[KybCoordinator] Resuming to ASSOCIATED_PARTIES (awaiting user)")
            }
            showScreen(KybScreen.ASSOCIATED_PARTIES)
            return
        }

        val screen = when (step) {
            SessionCurrentStep.KYB_DOCUMENTS -> KybScreen.DOCUMENTS
            SessionCurrentStep.KYB_KEY_PEOPLE -> KybScreen.KEY_PEOPLE_CONFIRMATION
            SessionCurrentStep.KYB_COMPANY_AML -> KybScreen.PROCESSING
            SessionCurrentStep.KYB_REGISTRY -> {
                // Resumes to confirmation only when the registry sub-step is "confirmation" and a
                // company is stored; the same sub-step with kybCompany null still opens SEARCH.
                if (data.kybRegistrySubStep == "confirmation" && data.kybCompany != null) {
                    _searchCountry.value = data.kybCompany.countryCode
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[KybCoordinator] Resuming to CONFIRMATION (company already resolved)")
                    }
                    KybScreen.CONFIRMATION
                } else {
                    KybScreen.SEARCH
                }
            }
            else -> KybScreen.SEARCH
        }
        showScreen(screen)
    }

    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        onComplete = callback
    }

    /** Set callback that receives the full response. */
    fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        onResponse = callback
    }

    fun setOnStepChanged(callback: (SessionCurrentStep) -> Unit) {
        onStepChanged = callback
    }

    /**
     * Every screen change goes through here, so [KybDrafts] is told whenever a screen is left.
     */
    internal fun showScreen(screen: KybScreen) {
        // leave is called with the outgoing screen only on a real change, so showing the current
        // screen again does not notify drafts.
        if (_currentScreen.value != screen) drafts.leave(_currentScreen.value)
        _currentScreen.value = screen
    }

    // ═══════════════════════════════════════════════════════════
    // Navigation
    // ═══════════════════════════════════════════════════════════

    fun navigateTo(screen: KybScreen) {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[KybCoordinator] Navigating to $screen")
        showScreen(screen)
    }

    fun goBackToSearch() {
        // Clears the results, the selection and the provider flag, but keeps the saved search
        // inputs and any error message.
        _searchResponse.value = null
        _selectedCompany.value = null
        _registryProviderUnavailable.value = false
        showScreen(KybScreen.SEARCH)
    }

    fun enterCompanyManually(countryCode: String, companyName: String, registrationNumber: String) {
        // Ignored while a request is in flight, so the screen cannot switch to manual entry
        // mid-request.
        if (_isLoading.value) return
        _searchCountry.value = countryCode
        _searchCompanyName.value = companyName.trim()
        _searchRegistrationNumber.value = registrationNumber.trim()
        _searchResponse.value = null
        _selectedCompany.value = null
        _registryProviderUnavailable.value = false
        _errorMessage.value = null
        showScreen(KybScreen.MANUAL_ENTRY)
    }

    fun goBackToResults() {
        showScreen(KybScreen.RESULTS)
    }

    fun goBackFromManualEntry() {
        // After enterCompanyManually has cleared the search response, going back lands on SEARCH
        // rather than RESULTS.
        if (_searchResponse.value != null) goBackToResults() else goBackToSearch()
    }

    fun clearError() {
        _errorMessage.value = null
    }

    // ═══════════════════════════════════════════════════════════
    // Company Search (Registry Step)
    // ═══════════════════════════════════════════════════════════

    suspend fun searchCompany(
        countryCode: String,
        companyName: String,
        registrationNumber: String,
    ) {
        // The raw inputs are saved untrimmed, before the payload is built from trimmed copies.
        _searchCountry.value = countryCode
        _searchCompanyName.value = companyName
        _searchRegistrationNumber.value = registrationNumber

        val trimmedName = companyName.trim()
        val trimmedRegNum = registrationNumber.trim()

        // The name is sent only if it has at least three characters after trimming, so "  AB "
        // becomes null while "ABC" is sent; a blank registration number also becomes null.
        val payload = KybSearchPayload(
            countryCode = countryCode,
            companyName = if (trimmedName.length >= 3) trimmedName else null,
            registrationNumber = trimmedRegNum.ifBlank { null },
        )
        performSearch(payload)
    }

    suspend fun searchSavedRegistrationNumberAsCompanyName() {
        // Retries the saved registration number, trimmed, in the company-name field, together with
        // the saved country.
        val payload = KybSearchPayload(
            countryCode = _searchCountry.value ?: "",
            companyName = _searchRegistrationNumber.value.trim(),
        )
        performSearch(payload)
    }

    /**
     * The whole search, including the state updates below, runs through outlivingTheScreen.
     */
    private suspend fun performSearch(payload: KybSearchPayload) = outlivingTheScreen {
        _isLoading.value = true
        _errorMessage.value = null
        // Resetting the flag here means a new search hides the manual-entry fallback state left by
        // an earlier failure.
        _registryProviderUnavailable.value = false

        val result = withContext(Dispatchers.IO) {
            KybApi.kybSearch(sessionToken, payload)
        }

        // Lowered on both outcomes before any routing happens.
        _isLoading.value = false

        result.fold(
            onSuccess = { response ->
                _searchResponse.value = response
                showScreen(KybScreen.RESULTS)
            },
            onFailure = { error ->
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[KybCoordinator] Search failed: ${error.message}")
                }
                if (kybSearchFailureFallsBackToManualEntry(error)) {
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[KybCoordinator] Registry provider unavailable, falling back to manual entry")
                    }
                    _registryProviderUnavailable.value = true
                    showScreen(KybScreen.MANUAL_ENTRY)
                } else {
                    _errorMessage.value = error.message
                }
            },
        )
    }

    // ── Company Types ──

    suspend fun loadCompanyTypes(countryCode: String): List<KybCompanyTypeOption> {
        // The country code is trimmed and upper-cased, so " de " and "DE" share one cache entry.
        val normalized = countryCode.trim().uppercase()
        // A blank code returns an empty list without a request or a cache write.
        if (normalized.isEmpty()) return emptyList()
        // Any cached list, including an empty one, is returned without another request.
        companyTypeOptionsByCountry[normalized]?.let { return it }

        val result = withContext(Dispatchers.IO) {
            KybApi.kybCompanyTypes(sessionToken, normalized)
        }
        // kybCompanyTypes returns a plain list, so whatever it returns is cached.
        companyTypeOptionsByCountry[normalized] = result
        return result
    }

    // ── Search Status Polling ──

    /**
     * Poll for async search status. Returns the updated [KybSearchResponse] or null on failure.
     */
    suspend fun pollSearchStatus(): KybSearchResponse? {
        // Not wrapped in outlivingTheScreen, so cancelling the caller also cancels this poll.
        val result = withContext(Dispatchers.IO) {
            KybApi.kybSearchStatus(sessionToken)
        }
        // On failure the stored response stays as it was. On success the previous searchedBy is
        // kept whenever the new response omits it.
        return result.getOrNull()?.let { response ->
            _searchResponse.value = response.copy(
                searchedBy = response.searchedBy ?: _searchResponse.value?.searchedBy,
            )
            response
        }
    }

    // ═══════════════════════════════════════════════════════════
    // Company Selection & Confirmation
    // ═══════════════════════════════════════════════════════════

    /** Selects a registry match; the work is in the file-level [selectCompany]. */
    suspend fun selectCompany(company: KybCompanySearchResult) = outlivingTheScreen { me.didit.sdk.features.kyb.selectCompany(company, this) }

    suspend fun submitCompany(companyData: KybCompanyData) {
        // The submit and the routing below run through outlivingTheScreen, like the other POSTs.
        outlivingTheScreen {
        _isLoading.value = true
        _errorMessage.value = null

        // The current SDK language is attached to every submit.
        val submitPayload = KybSubmitPayload(companyData = companyData, languageCode = DiditSdk.languageCode)
        val result = withContext(Dispatchers.IO) {
            KybApi.kybSubmit(sessionToken, submitPayload)
        }

        _isLoading.value = false

        // Success routes through handleNextStepResponse; failure goes to recovery, which can still
        // move the user forward when the server did apply the submit.
        result.fold(
            onSuccess = { response ->
                handleNextStepResponse(response)
            },
            onFailure = { error ->
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[KybCoordinator] Submit failed: ${error.message}")
                }
                recoverAfterAmbiguousFailure(error, reason = "kyb_submit")
            },
        )
        }
    }

    // ═══════════════════════════════════════════════════════════
    // Document Upload
    // ═══════════════════════════════════════════════════════════

    suspend fun uploadDocuments(files: List<File>, documentGroup: String? = null): Result<KybDocumentUploadResponse> = outlivingTheScreen {
        _isLoading.value = true
        _errorMessage.value = null

        // try/finally lowers isLoading even when the call or the handlers below throw.
        try {
            val result = withContext(Dispatchers.IO) {
                KybApi.kybUploadDocuments(sessionToken, files, locale = DiditSdk.languageCode, documentGroup = documentGroup)
            }

            result.onSuccess { response ->
                _documentUploadResponse.value = response

                // Merges the document groups and added documents into the session data, keeping
                // the old value for any field the response omits, and writes the result to the SDK
                // and the local flow.
                if (response.documentGroups != null || response.addedDocuments != null) {
                    // Nothing is merged when there is no local session data.
                    _sessionData.value?.let { sessionData ->
                        val updatedSession = sessionData.copy(
                            kybDocumentGroups = response.documentGroups ?: sessionData.kybDocumentGroups,
                            kybAddedDocuments = response.addedDocuments ?: sessionData.kybAddedDocuments,
                        )
                        DiditSdk.updateSessionStepData(updatedSession)
                        _sessionData.value = updatedSession
                    }
                }

                // Routing happens when noUploadsLeft is false or null; when it is true the user
                // stays on the documents screen.
                if (response.documentAnswer?.noUploadsLeft != true) {
                    val navStep = response.nextStep
                    // A missing next step, or one that still names KYB_DOCUMENTS, leaves the
                    // screen as it is.
                    if (navStep != null && navStep != SessionCurrentStep.KYB_DOCUMENTS.value) {
                        val next = SessionCurrentStep.from(navStep)
                        // KYB steps go through navigateToKybStep; any other step ends the flow
                        // through the step overload of completeKyb.
                        if (next.isKybStep) navigateToKybStep(next) else completeKyb(next)
                    }
                }
            }.onFailure { error ->
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[KybCoordinator] Document upload failed: ${error.message}")
                }
                recoverAfterAmbiguousFailure(error, reason = "kyb_documents")
            }
            // The Result is returned on both outcomes, so the screen can inspect it after the
            // routing above has run.
            result
        } finally {
            _isLoading.value = false
        }
    }

    // ── Key People Confirmation ──

    suspend fun submitKeyPeople(payload: KybKeyPeopleSubmitPayload) = outlivingTheScreen {
        _isLoading.value = true
        _errorMessage.value = null

        // The locale in the payload is replaced with the current SDK language.
        val payloadWithLanguage = payload.copy(locale = DiditSdk.languageCode)
        val result = withContext(Dispatchers.IO) {
            KybApi.kybSubmitKeyPeople(sessionToken, payloadWithLanguage)
        }

        _isLoading.value = false

        result.fold(
            onSuccess = { response ->
                val status = response.status?.let { SessionStatus.fromJsonValue(it) }
                if (status == SessionStatus.AWAITING_USER && response.keyPeoplePending != null) {
                    updateSessionFromResponse(response)
                    showScreen(KybScreen.ASSOCIATED_PARTIES)
                } else {
                    handleNextStepResponse(response)
                }
            },
            onFailure = { error ->
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[KybCoordinator] Key people submit failed: ${error.message}")
                }
                recoverAfterAmbiguousFailure(error, reason = "kyb_key_people")
            },
        )
    }

    // ═══════════════════════════════════════════════════════════
    // Navigation Helpers
    // ═══════════════════════════════════════════════════════════

    private fun handleNextStepResponse(response: NextStepResponse) {
        // The session data is merged before routing, so whatever screen comes next reads the
        // updated data.
        updateSessionFromResponse(response)
        val nextStep = response.nextStepEnum
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[KybCoordinator] Next step: ${nextStep.value}")

        // Check for AWAITING_USER (associated parties)
        if (nextStep == SessionCurrentStep.FINISHED) {
            val status = response.status?.let { SessionStatus.fromJsonValue(it) }
            if (status == SessionStatus.AWAITING_USER) {
                showScreen(KybScreen.ASSOCIATED_PARTIES)
                return
            }
        }

        // Non-KYB steps complete through the response overload, which prefers onResponse.
        if (nextStep.isKybStep) {
            navigateToKybStep(nextStep)
        } else {
            completeKyb(response)
        }
    }

    /**
     * After a failed POST, re-fetch the session when [StepRecovery] says the failure may
     * hide a request the server still applied — staying on the current screen would leave
     * the user on a stale step. Other failures just surface their message.
     */
    private suspend fun recoverAfterAmbiguousFailure(error: Throwable, reason: String) {
        // Failures that StepRecovery does not consider ambiguous show their message and keep the
        // current screen.
        if (!StepRecovery.shouldRecoverAfterPostFailure(error)) {
            _errorMessage.value = error.message
            return
        }
        // A null result leaves the stored session data unchanged.
        val data = StepRecovery.refreshCurrentStepUntilSuccess(reason)
        if (data != null) {
            _sessionData.value = data
        }
        // Decision order: no step shows the error; a non-KYB step completes; a different KYB step
        // navigates; the same step means the server did not advance, so the error is shown. For
        // example, a failed submit on KYB_REGISTRY whose refetch reports KYB_DOCUMENTS opens
        // DOCUMENTS with no error.
        val step = data?.currentStep
        if (step == null) {
            _errorMessage.value = error.message
        } else if (!step.isKybStep) {
            completeKyb(step)
        } else if (step != currentApiStep) {
            navigateToKybStep(step)
        } else {
            _errorMessage.value = error.message
        }
    }

    private fun updateSessionFromResponse(response: NextStepResponse) {
        // Without SDK-wide session data nothing is merged, not even into the local flow.
        val sessionData = DiditSdk.sessionStepData ?: return
        val updatedData = response.applyTo(sessionData)
        DiditSdk.updateSessionStepData(updatedData)
        _sessionData.value = updatedData
    }

    /**
     * Re-fetch the session and route the user when its `current_step` has moved. Stays on
     * the documents screen if the step still matches; navigates otherwise; completes the
     * flow when the backend reports a non-KYB step.
     */
    suspend fun refreshDocumentsStep() {
        // A null fetch leaves both the session data and the screen unchanged.
        val data = StepRecovery.fetchCurrentStep("kyb_documents_all_groups") ?: return
        _sessionData.value = data
        if (data.currentStep == SessionCurrentStep.KYB_DOCUMENTS) return
        if (data.currentStep.isKybStep) {
            navigateToKybStep(data.currentStep)
        } else {
            completeKyb(data.currentStep)
        }
    }

    /**
     * Advance the KYB flow after a document answer. Reads the next step the backend
     * returned and routes to it. Falls through to [refreshDocumentsStep] when the
     * response carried no step or still points at documents.
     */
    suspend fun continueAfterDocumentAnswer(response: KybDocumentUploadResponse) {
        // A step is read only from the response; an absent one falls back to a session refetch.
        val nextStep = response.nextStep?.let { SessionCurrentStep.from(it) }
        if (nextStep == null || nextStep == SessionCurrentStep.KYB_DOCUMENTS) {
            refreshDocumentsStep()
            return
        }
        if (nextStep.isKybStep) navigateToKybStep(nextStep) else completeKyb(nextStep)
    }

    /**
     * Only stores fresh session data; it never changes the screen or calls any callback.
     */
    suspend fun refreshSession(reason: String) {
        StepRecovery.refreshCurrentStepUntilSuccess(reason)?.let { _sessionData.value = it }
    }

    /**
     * While on the company AML step, re-fetch the session and route the user once
     * `current_step` has moved on.
     */
    suspend fun pollCompanyAmlAdvance() {
        // This is a no-op once the flow has moved off company AML, for example after
        // navigateToKybStep set another step.
        if (currentApiStep != SessionCurrentStep.KYB_COMPANY_AML) return
        val data = StepRecovery.fetchCurrentStep("kyb_company_aml_poll") ?: return
        // Still on company AML: no advance yet.
        if (data.currentStep == SessionCurrentStep.KYB_COMPANY_AML) return
        // Unlike pollAwaitingPartiesAdvance, the data is stored only after the step has changed.
        _sessionData.value = data
        if (isAwaitingAssociatedParties(data)) {
            showScreen(KybScreen.ASSOCIATED_PARTIES)
        } else if (isForwardOfCompanyAml(data.currentStep)) {
            navigateToKybStep(data.currentStep)
        } else if (!data.currentStep.isKybStep) {
            // Left the KYB flow — close it out.
            completeKyb(data.currentStep)
        }
        // Any other KYB step: stay on the current screen.
    }

    /**
     * Re-fetch the session while on the AWAITING_PARTIES screen. Routes onward only
     * once the session is no longer awaiting the user.
     */
    suspend fun pollAwaitingPartiesAdvance() {
        val data = StepRecovery.fetchCurrentStep("kyb_awaiting_parties_poll") ?: return
        // The data is stored on every successful fetch, even when the user stays on this screen.
        _sessionData.value = data
        // The user stays while the session awaits them or while the step is backend-only.
        if (
            data.status == SessionStatus.AWAITING_USER
            || isAwaitingAssociatedParties(data)
            || data.currentStep.isBackendOnly
        ) return
        if (data.currentStep.isKybStep) navigateToKybStep(data.currentStep)
        else completeKyb(data.currentStep)
    }

    /**
     * True only for a FINISHED step that is also AWAITING_USER or has blocking pending key people.
     */
    private fun isAwaitingAssociatedParties(data: SessionStepData): Boolean =
        data.currentStep == SessionCurrentStep.FINISHED &&
            (
                data.status == SessionStatus.AWAITING_USER ||
                    hasBlockingKeyPeople(data.keyPeoplePending)
                )

    private fun isForwardOfCompanyAml(step: SessionCurrentStep): Boolean =
        step == SessionCurrentStep.KYB_DOCUMENTS || step == SessionCurrentStep.KYB_KEY_PEOPLE

    /** Emits [onStepChanged] before routing to the step's screen. */
    private fun navigateToKybStep(step: SessionCurrentStep) {
        // currentApiStep is updated before the callback and the screen change, so recovery and AML
        // polling compare against the new step.
        currentApiStep = step
        onStepChanged?.invoke(step)
        // A non-KYB step passed here ends the flow instead of showing a screen.
        when (step) {
            SessionCurrentStep.KYB_DOCUMENTS -> showScreen(KybScreen.DOCUMENTS)
            SessionCurrentStep.KYB_KEY_PEOPLE -> showScreen(KybScreen.KEY_PEOPLE_CONFIRMATION)
            SessionCurrentStep.KYB_COMPANY_AML -> showScreen(KybScreen.PROCESSING)
            SessionCurrentStep.KYB_REGISTRY -> showScreen(KybScreen.SEARCH)
            else -> completeKyb(step)
        }
    }

    /**
     * This overload only ever calls onComplete, never onResponse; with no callback set it only
     * logs.
     */
    private fun completeKyb(nextStep: SessionCurrentStep) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[KybCoordinator] KYB flow complete, next step: ${nextStep.value}")
        }
        onComplete?.invoke(nextStep)
    }

    private fun completeKyb(response: NextStepResponse) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[KybCoordinator] KYB flow complete, next step: ${response.nextStepEnum.value}")
        }
        // The var fields are copied into locals before being called. onComplete runs only when
        // onResponse is unset, and with neither set nothing is called.
        val addData = onResponse
        if (addData != null) {
            addData(response)
        } else {
            val stepCallback = onComplete
            if (stepCallback != null) stepCallback(response.nextStepEnum)
        }
    }

    // ═══════════════════════════════════════════════════════════
    // Accessors
    // ═══════════════════════════════════════════════════════════

    /** Current session step data. */
    fun getSessionStepData(): SessionStepData? =
        _sessionData.value ?: DiditSdk.sessionStepData

    /**
     * ISO-2 country codes the backend accepts for this KYB flow.
     */
    val acceptedCountries: List<String>
        get() = resolveKybCountryOptions(_sessionData.value ?: DiditSdk.sessionStepData)

    /**
     * Fields config resolved from the session's `kyb_fields_config`.
     */
    val fieldsConfig: KybFieldsConfig
        get() = KybFieldsConfig.resolve(
            (_sessionData.value ?: DiditSdk.sessionStepData)?.kybRegistryFieldsConfig,
        )

    /** Document groups the tenant requires for this session (`kyb_required_document_groups`). */
    val requiredDocumentGroups: List<String>
        get() = (_sessionData.value)?.kybRequiredDocumentGroups ?: emptyList()
}
