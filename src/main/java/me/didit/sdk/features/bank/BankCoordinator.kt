/*
 * Runs the bank verification step as a state machine over one MutableStateFlow of BankState.
 * Screen actions from BankActions change that state through update calls. Coroutines launched in
 * the given scope call BankTransport and feed the answers back, mostly through handle and apply,
 * which record verificationId, connectionStatus and completion and then pick the next screen with
 * BankModel.stepAfter. start must run first to load the config; a connection then goes from select
 * to continueToBank to open (store the reference, launch the browser) to a status read, and
 * didDismissBrowser and didReturnFromBrowser react to the browser. The job fields and isBusy keep
 * actions from overlapping, forgetConnection resets everything about a connection, and results
 * leave through onResponse, onComplete, onError or onUnsupported.
 */
package me.didit.sdk.features.bank

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.bank.ui.BankActions
import me.didit.sdk.models.Country
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import java.util.UUID

/**
 * Drives the bank step: loading the backend step, choosing a country and the bank,
 * connecting through the secure browser and checking the result.
 *
 * Every change goes through an atomic update of a single state object, so the screen
 * reacts to one coherent snapshot.
 */
internal class BankCoordinator(
    private val scope: CoroutineScope,
    internal val transport: BankTransport = BankApi,
    private val sessionToken: () -> String? = { DiditSdk.sessionToken },
    internal val sleep: suspend (Long) -> Unit = { delay(it) },
    private val refreshCurrentStep: suspend () -> SessionStepData? = { DiditSdk.sessionStepData },
    /**
     * Keeps the verification reference across the browser redirect; a failed write
     * stops the browser from opening.
     */
    private val redirectStore: BankRedirectStore? = null,
    /** Candidate countries, in priority order, for the initial pick. */
    private val countryCandidates: () -> List<String?> = {
        val data = DiditSdk.sessionStepData
        listOf(
            data?.countryExpected ?: data?.country,
            GeolocationManager.detectedCountry.value,
        )
    },
) : BankActions {

    // Mutable backing state; every write in this class uses update with copy, so each change is
    // computed from the latest snapshot rather than from a value read earlier.
    internal val _state = MutableStateFlow(BankState())
    val state: StateFlow<BankState> = _state.asStateFlow()
    // A random UUID set each time open launches the browser; didDismissBrowser acts only on a
    // matching value, so a dismissal from an older browser is ignored, and while it is non-null
    // continueToBank will not open a second browser.
    var browserGeneration: String? = null
        private set

    // Only recovery, cancellation and the start and action jobs count; config, suggestion, search
    // and poll jobs do not, so navigation stays possible while a status read runs. A cancelled job
    // reports isActive false, so it stops counting even though its field still holds the
    // reference.
    private val isBusy: Boolean
        get() =
            recoveringBank ||
                _state.value.isCancelling ||
                startJob?.isActive == true ||
                actionJob?.isActive == true

    // ── Jobs ──────────────────────────────────────────────────────────────────────

    private var configJob: Job? = null
    // suggestionsJob and searchJob are cancelled and replaced on each new request, so only the
    // latest country or query can write results.
    private var suggestionsJob: Job? = null
    private var searchJob: Job? = null
    // actionJob is shared by confirm, submit, cancel, fallback and skip actions, so at most one of
    // them can be running while the isBusy checks hold.
    internal var startJob: Job? = null
    internal var actionJob: Job? = null
    // Each poll is a single status read, not a loop; startPolling refuses to start another while
    // this one is active.
    internal var pollJob: Job? = null

    // ── Connection ────────────────────────────────────────────────────────────────

    internal var verificationId: String? = null
    // When set together with verificationId, continueToBank reopens this URL instead of starting a
    // new connection.
    internal var authorizeUrl: String? = null
    // The last connectionStatus apply saw; null until a status arrives. didDismissBrowser and
    // offerConsentAfterRecovery compare it to CONNECTION_PENDING to decide between cancelling,
    // polling and returning to consent.
    private var connectionStatus: String? = null
    // The next-step response carried by the last status or by a successful skip;
    // continueAfterResult passes it to complete, and forgetConnection clears it.
    private var completion: NextStepResponse? = null
    // Set by restoreSession; cleared by offerConsentAfterRecovery, by apply on a non-pending
    // status, by leaveWaiting and by forgetConnection. While true, isBusy is true.
    private var recoveringBank: Boolean = false

    // ── Callbacks ─────────────────────────────────────────────────────────────────

    var onResponse: ((NextStepResponse) -> Unit)? = null
    // onComplete receives the session's current step when a stored connection is found on a
    // session that has already left the bank step.
    var onComplete: ((SessionCurrentStep) -> Unit)? = null
    var onError: (() -> Unit)? = null
    var onUnsupported: (() -> Unit)? = null
    // Must return true when a browser opened; a null callback or false is treated as failure in
    // open.
    var openBrowser: ((String) -> Boolean)? = null

    /** Return URL for the bank's approval page, under the configured web URL. */
    internal fun getReturnUrl(): String = "${ApiConfig.webUrl}/sdk-result"

    // ── Start ─────────────────────────────────────────────────────────────────────

    /** Loads the backend step, once. */
    fun start() {
        // Runs once: it returns when the config is loaded or a load job exists. configJob is
        // cleared on each outcome, so after a failed load config stays null and start may be
        // called again.
        if (_state.value.config != null || configJob != null) return
        val token = sessionToken()
        // An empty token is rejected the same way as a missing one, before any job is launched.
        if (token.isNullOrEmpty()) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[BankCoordinator] Cannot load the bank step without a session token")
            onError?.invoke()
            return
        }
        // The stored reference is read before the config request, so the session check in
        // restoreSession happens before any config is applied.
        configJob = scope.launch {
            val stored = redirectStore?.read(token)
            // On false, restoreSession has already cleared configJob and called onError or
            // onComplete, so the job only stops here.
            if (stored != null && !restoreSession(token)) return@launch
            val outcome = transport.config(token)
            // If the job was cancelled, for example by stop, while the request ran, nothing is
            // applied.
            if (!isActive) return@launch
            configJob = null
            outcome.fold(
                onSuccess = { answer ->
                    when (answer) {
                        is BankAnswer.StepAdvanced -> { complete(answer.response); return@launch }
                        is BankAnswer.Value -> {
                            val config = answer.value
                            // The screen moves to INTRO only from LOADING, and a country chosen
                            // earlier is kept; otherwise initialCountry picks one from the
                            // candidates.
                            _state.update { state ->
                                state.copy(
                                    screen = if (state.screen == BankScreen.LOADING) BankScreen.INTRO else state.screen,
                                    config = config,
                                    country = state.country ?: initialCountry(config),
                                )
                            }
                            // A stored reference resumes the connection left in the browser.
                            stored?.let { reference ->
                                verificationId = reference
                                _state.update {
                                    it.copy(screen = BankScreen.WAITING)
                                }
                                // The single status read either applies a status through handle
                                // or, when it fails or keeps waiting, calls
                                // offerConsentAfterRecovery, which ends recovery and may return to
                                // the consent screen.
                                startPolling(onStillPending = { offerConsentAfterRecovery() })
                            }
                        }
                    }
                },
                onFailure = { error ->
                    val api = error as? ApiException
                    // 404: the bank step is not available.
                    if (api?.statusCode == FEATURE_OFF_STATUS) onUnsupported?.invoke()
                    else onError?.invoke()
                },
            )
        }
    }

    /** The country to start from, picked from the configured countries by the candidates' priority. */
    private fun initialCountry(config: BankConfig): String? {
        // Each candidate is normalised through Country.fromAny; null or unknown entries become
        // null but keep their position, so the list order still encodes priority.
        val priorities = countryCandidates().map { code ->
            code?.let { Country.fromAny(it)?.code }
        }
        return BankModel.initialCountry(config.countries, priorities)
    }

    // ── Navigation ────────────────────────────────────────────────────────────────

    override fun goToIntro() {
        // Clearing otherWaysFrom and waysCountry means a later leaveFallback goes to the picker
        // instead of back to the other-ways screen.
        if (isBusy) return
        _state.update { it.copy(screen = BankScreen.INTRO, otherWaysFrom = null, waysCountry = null) }
    }

    override fun goToPicker() {
        if (isBusy) return
        // canResumeDeposits keeps verificationId and the deposit data, so openFallback can later
        // resume on the amounts screen.
        if (_state.value.canResumeDeposits) {
            // A live deposit session is kept; only its polling stops.
            stopPolling()
        } else {
            // Otherwise the connection attempt is abandoned.
            forgetConnection()
        }
        cancelSearch()
        // The connection and search were already reset above, so the early return without config
        // still leaves them cleared.
        val config = _state.value.config ?: return
        _state.update { state ->
            val country = state.country ?: initialCountry(config)
            // The no-route screen records INTRO as its origin, so leaveOtherWays from there goes
            // back to the intro.
            if (config.hasNoRoute(country)) {
                state.copy(
                    screen = BankScreen.NO_ROUTE,
                    country = country,
                    query = "",
                    searchResults = null,
                    institution = null,
                    accountLookupCountry = null,
                    otherWaysFrom = BankScreen.INTRO,
                    waysCountry = null,
                )
            } else {
                state.copy(
                    screen = BankScreen.PICKER,
                    country = country,
                    query = "",
                    searchResults = null,
                    institution = null,
                    accountLookupCountry = null,
                    otherWaysFrom = null,
                    waysCountry = null,
                )
            }
        }
        // Reads the state after the update: suggestions load only when the picker is shown, none
        // are loaded and none are loading.
        if (_state.value.screen == BankScreen.PICKER &&
            _state.value.suggestions.isEmpty() &&
            !_state.value.isLoadingSuggestions
        ) {
            loadSuggestions()
        }
    }

    override fun openCountries() {
        // No-op when the country cannot be changed; no isBusy check applies here.
        if (_state.value.canChangeCountry)
            _state.update { it.copy(screen = BankScreen.COUNTRY) }
    }

    override fun backToPicker() {
        // Branch order matters: a recorded other-ways origin wins, then a country without a route
        // sends to NO_ROUTE with INTRO as the origin, and only otherwise the picker is shown.
        _state.update { state ->
            when {
                state.otherWaysFrom != null ->
                    state.copy(screen = BankScreen.NO_ROUTE)
                state.config != null && state.config.hasNoRoute(state.country) ->
                    state.copy(screen = BankScreen.NO_ROUTE, otherWaysFrom = BankScreen.INTRO)
                else ->
                    state.copy(screen = BankScreen.PICKER)
            }
        }
    }

    override fun selectCountry(code: String) {
        val config = _state.value.config
        // A country without a route is not selected: only waysCountry is set, so state.country is
        // unchanged, and the COUNTRY origin makes leaveOtherWays return to the country list.
        if (config != null && config.hasNoRoute(code)) {
            _state.update {
                it.copy(
                    screen = BankScreen.NO_ROUTE,
                    waysCountry = code,
                    otherWaysFrom = BankScreen.COUNTRY,
                )
            }
            return
        }
        // Picking the current country again keeps its suggestions and skips the reload; a
        // different country empties them and calls loadSuggestions.
        val changingCountry = code != _state.value.country
        // Another country abandons a live deposit session.
        if (changingCountry && _state.value.canResumeDeposits) {
            forgetConnection()
        }
        _state.update {
            it.copy(
                screen = BankScreen.PICKER,
                country = code,
                suggestions = if (changingCountry) emptyList() else it.suggestions,
                otherWaysFrom = null,
                waysCountry = null,
            )
        }
        if (changingCountry) loadSuggestions()
    }

    // ── Other ways ────────────────────────────────────────────────────────────────

    override fun openOtherWays() {
        if (isBusy) return
        // The screen being left is recorded in otherWaysFrom, so leaveOtherWays and leaveFallback
        // can return to it.
        _state.update { it.copy(screen = waysScreen(it), otherWaysFrom = it.screen) }
    }

    override fun leaveOtherWays() {
        if (isBusy) return
        // INTRO goes back to the intro, COUNTRY to the country list, and any other origin,
        // including null, goes through goToPicker.
        when (_state.value.otherWaysFrom) {
            BankScreen.INTRO -> goToIntro()
            BankScreen.COUNTRY -> _state.update {
                it.copy(screen = BankScreen.COUNTRY, otherWaysFrom = null, waysCountry = null)
            }
            else -> goToPicker()
        }
    }

    override fun leaveFallback() {
        if (isBusy) return
        // A fallback opened from the other-ways screen returns to that screen, or to NO_ROUTE when
        // the country has no route.
        if (_state.value.otherWaysFrom != null) {
            _state.update { it.copy(screen = waysScreen(it)) }
        } else {
            goToPicker()
        }
    }

    /** The other-ways screen, or the no-route screen when the country has no route at all. */
    private fun waysScreen(state: BankState): BankScreen {
        val config = state.config
        // waysCountry, the country picked on the country list without a route, takes precedence
        // over the selected country.
        if (config != null && config.hasNoRoute(state.waysCountry ?: state.country)) {
            return BankScreen.NO_ROUTE
        }
        return BankScreen.OTHER_WAYS
    }

    // ── Account lookup ────────────────────────────────────────────────────────────

    override fun openAccountLookup() {
        val country = _state.value.lookupCountry ?: return
        // Without a lookup country nothing happens; otherwise the busy and availability checks
        // gate the lookup.
        if (!isBusy && _state.value.canOpenAccountLookup) startAccountLookup(country)
    }

    /** Opens the account form for a fresh connection and starts the check. */
    private fun startAccountLookup(country: String, account: Map<String, String> = emptyMap()) {
        // Forgets first so that neither isBusy nor authorizeUrl blocks or redirects the
        // continueToBank call below, which then takes the account route because institution is
        // null and accountLookupCountry is set.
        forgetConnection()
        _state.update {
            it.copy(
                screen = BankScreen.ACCOUNT_FORM,
                institution = null,
                accountLookupCountry = country,
                accountValues = account,
            )
        }
        // account pre-fills the form; retrySameBank passes the values typed earlier.
        continueToBank()
    }

    override fun leaveAccountForm() {
        if (isBusy) return
        // A check that started the step goes back to the intro instead of the picker.
        if (_state.value.accountLookupCountry != null && _state.value.startsWithAccountCheck) {
            forgetConnection()
            _state.update {
                it.copy(
                    screen = BankScreen.INTRO,
                    accountLookupCountry = null,
                    otherWaysFrom = null,
                    waysCountry = null,
                )
            }
        } else {
            goToPicker()
        }
    }

    override fun selectAccount(accountId: String) {
        _state.update { it.copy(selectedAccountId = accountId) }
    }

    // ── Suggestions and search ────────────────────────────────────────────────────

    override fun loadSuggestions() {
        // Silently does nothing without a token or a selected country.
        val token = sessionToken() ?: return
        val country = _state.value.country ?: return
        // The earlier request is cancelled so that a slower answer for a previous country cannot
        // overwrite the new suggestions.
        suggestionsJob?.cancel()
        _state.update { it.copy(isLoadingSuggestions = true, suggestionsFailed = false) }
        suggestionsJob = scope.launch {
            val outcome = transport.institutions(token, country = country, query = null)
            suggestionsJob = null
            _state.update { it.copy(isLoadingSuggestions = false) }
            outcome.fold(
                onSuccess = { answer ->
                    when (answer) {
                        is BankAnswer.StepAdvanced -> complete(answer.response)
                        is BankAnswer.Value -> _state.update {
                            it.copy(suggestions = BankModel.suggestions(answer.value))
                        }
                    }
                },
                onFailure = {
                    _state.update { it.copy(suggestionsFailed = true) }
                },
            )
        }
    }

    override fun updateQuery(query: String) {
        // An unchanged query neither restarts the search nor clears its results.
        if (query == _state.value.query) return
        _state.update { it.copy(query = query) }
        search()
    }

    override fun retrySearch() = search()

    private fun search() {
        searchJob?.cancel()
        val query = _state.value.query.trim()
        val token = sessionToken()
        // A blank query after trimming clears results and flags without sending any request.
        if (query.isEmpty() || token == null) {
            searchJob = null
            _state.update { it.copy(searchResults = null, isSearching = false, searchFailed = false) }
            return
        }
        _state.update { it.copy(isSearching = true, searchFailed = false) }
        searchJob = scope.launch {
            // Debounce: a fresh keystroke cancels this job before the request goes out.
            sleep(300L)
            // Search is global: country is null, unlike suggestions, which pass only the country.
            val outcome = transport.institutions(token, country = null, query = query)
            searchJob = null
            _state.update { it.copy(isSearching = false) }
            outcome.fold(
                onSuccess = { answer ->
                    when (answer) {
                        is BankAnswer.StepAdvanced -> complete(answer.response)
                        is BankAnswer.Value -> _state.update { it.copy(searchResults = answer.value.institutions) }
                    }
                },
                onFailure = {
                    _state.update { it.copy(searchFailed = true) }
                },
            )
        }
    }

    private fun cancelSearch() {
        searchJob?.cancel()
        searchJob = null
        _state.update {
            it.copy(isSearching = false, searchFailed = false)
        }
    }

    // ── Connection ────────────────────────────────────────────────────────────────

    override fun select(institution: BankInstitution) {
        // An institution that canChoose rejects, or any running action, makes this a no-op.
        if (!_state.value.canChoose(institution) || isBusy) return
        // A fresh connection: an earlier one must not feed this attempt.
        if (_state.value.canResumeDeposits) forgetConnection()
        _state.update {
            it.copy(
                screen = BankScreen.CONSENT,
                institution = institution,
                accountLookupCountry = null,
            )
        }
    }

    override fun continueToBank() {
        // A non-null browserGeneration means the browser for this connection is still open.
        if (isBusy || browserGeneration != null) return
        // A started connection is reopened, not created again.
        authorizeUrl?.let { url ->
            if (verificationId == null) return@let
            open(url)
            return
        }
        val institution = _state.value.institution
        val accountCountry = _state.value.accountLookupCountry
        // A start needs either a chosen bank or an account lookup country.
        if (institution == null && accountCountry == null) return
        val token = sessionToken() ?: return
        // Stopping the poll and clearing connectionStatus keeps an earlier status from steering
        // the new attempt.
        stopPolling()
        connectionStatus = null
        _state.update { it.copy(isStarting = true) }
        startJob = scope.launch {
            // Opens the bank page, shows a form or the start failure, according to the answer.
            continueToBank(accountCountry, this@BankCoordinator, token, institution)
        }
    }

    /** Saves the reference and opens the bank's approval page. */
    internal fun open(url: String) {
        // Without a token or a reference nothing opens.
        val token = sessionToken() ?: return
        val reference = verificationId ?: return
        // A store that fails to save reports an error and no browser opens; with no store the save
        // is skipped and the browser opens.
        if (redirectStore?.save(token, reference) == false) {
            onError?.invoke()
            return
        }
        // didDismissBrowser accepts only this value, so the generation is set before the browser
        // is launched.
        browserGeneration = UUID.randomUUID().toString()
        // On success the screen waits and one status read starts; on failure the generation is
        // reset so continueToBank can try again, and the screen is left as it was.
        if (openBrowser?.invoke(url) == true) {
            _state.update { it.copy(screen = BankScreen.WAITING) }
            startPolling()
        } else {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[BankCoordinator] No browser could open the bank's approval page")
            browserGeneration = null
        }
    }

    /** Handles the secure browser being closed: checks the status and cancels a still pending connection. */
    fun didDismissBrowser(generation: String) {
        // Dismissals from an older browser, or while another action runs, are ignored.
        if (browserGeneration != generation || isBusy) return
        val token = sessionToken() ?: return
        val reference = verificationId ?: return
        // Clearing the generation makes a repeated dismissal a no-op, and isCancelling keeps
        // isBusy true until finishCancellation.
        browserGeneration = null
        stopPolling()
        _state.update { it.copy(isCancelling = true) }
        // Example: the first read returns a pending status, so handle returns false; cancel then
        // fails with 409, and the code clears the cancel flag and polls. Only when the final
        // status read fails or still reports pending is onError called.
        actionJob = scope.launch {
            val first = transport.status(token, reference)
            if (!isActive) return@launch
            val known = first.getOrNull()
            if (known != null && handle(known)) {
                finishCancellation()
                return@launch
            }
            // A known status that is no longer pending needs no cancel; a failed first read goes
            // on to the cancel call.
            if (known != null && connectionStatus != CONNECTION_PENDING) {
                finishCancellation()
                startPolling()
                return@launch
            }
            val cancelled = transport.cancel(token, reference)
            if (!isActive) return@launch
            val answer = cancelled.getOrNull()
            if (answer != null && handle(answer)) {
                finishCancellation()
                return@launch
            }
            if (cancelled.isSuccess) {
                finishCancellation()
                startPolling()
                return@launch
            }
            // A conflict means the connection already moved on: polling picks up its state.
            if ((cancelled.exceptionOrNull() as? ApiException)?.statusCode == 409) {
                finishCancellation()
                startPolling()
                return@launch
            }
            val current = transport.status(token, reference)
            if (!isActive) return@launch
            // The cancel flag is cleared before the last answer is handled, so any navigation or
            // polling it triggers is not blocked by isBusy.
            finishCancellation()
            val currentAnswer = current.getOrNull()
            if (currentAnswer != null) {
                if (handle(currentAnswer)) return@launch
                if (connectionStatus != CONNECTION_PENDING) {
                    startPolling()
                    return@launch
                }
            }
            // Reached when the last status read failed or still reports pending.
            onError?.invoke()
        }
    }

    // Clearing actionJob and isCancelling is what makes isBusy false again after a cancel
    // sequence.
    private fun finishCancellation() {
        actionJob = null
        _state.update { it.copy(isCancelling = false) }
    }

    /** Clears the connection and everything the state holds about it. */
    internal fun forgetConnection() {
        // The stored reference is cleared with the current token before the in-memory fields, so a
        // later start does not resume this connection.
        sessionToken()?.let { redirectStore?.clear(it) }
        browserGeneration = null
        recoveringBank = false
        stopPolling()
        startJob?.cancel()
        startJob = null
        verificationId = null
        authorizeUrl = null
        connectionStatus = null
        completion = null
        // Only connection data is reset; screen, country, institution, config and suggestions are
        // kept, and callers set the screen themselves.
        _state.update {
            it.copy(
                isStarting = false,
                accounts = emptyList(),
                selectedAccountId = null,
                resultActions = BankResultActions(),
                accountMask = null,
                cancelFailed = false,
                closeMatch = null,
                microdeposits = null,
                canResumeDeposits = false,
                holderCount = null,
                fallbackError = null,
                submissionUncertain = false,
                usedFallback = false,
                typedLaunch = false,
                accountFields = emptyList(),
                accountValues = emptyMap(),
                accountError = null,
                credentialLaunch = false,
                credentialFields = emptyList(),
                credentialError = null,
            )
        }
    }

    /**
     * Refreshes the session's current step before resuming a stored connection.
     * Returns false when the session is no longer on the bank step.
     */
    private suspend fun restoreSession(token: String): Boolean {
        // Until the status read has returned the recovery keeps isBusy true, which blocks
        // navigation and new actions.
        recoveringBank = true
        // A null step reports an error; a step other than BANK_VERIFICATION clears the stored
        // reference and hands that step to onComplete. Both clear configJob so start can run
        // again.
        when (val current = refreshCurrentStep()) {
            null -> {
                configJob = null
                onError?.invoke()
                return false
            }
            else -> if (current.currentStep != SessionCurrentStep.BANK_VERIFICATION) {
                redirectStore?.clear(token)
                configJob = null
                onComplete?.invoke(current.currentStep)
                return false
            }
        }
        return true
    }

    private fun offerConsentAfterRecovery() {
        // Recovery ends once the status read has returned, even without a known status, since no
        // further read follows. Only a pending one with a chosen bank goes back to the consent
        // screen.
        recoveringBank = false
        // No known status means the read failed, so the screen stays on waiting; a status other
        // than pending was already applied by handle.
        if (connectionStatus == null) {
            return
        }
        if (connectionStatus != CONNECTION_PENDING) return
        if (_state.value.institution == null) return
        _state.update { it.copy(screen = BankScreen.CONSENT) }
    }

    // ── Account confirmation ──────────────────────────────────────────────────────

    override fun confirmAccount() {
        val reference = verificationId ?: return
        val accountId = _state.value.selectedAccountId ?: return
        val token = sessionToken() ?: return
        if (isBusy) return
        // The screen switches to waiting before the request; if the request fails, the following
        // status read decides where to go.
        _state.update { it.copy(screen = BankScreen.WAITING, cancelFailed = false) }
        actionJob = scope.launch {
            val answer = transport.selectAccount(token, reference, accountId).getOrNull()
            actionJob = null
            if (answer != null && handle(answer)) return@launch
            startPolling()
        }
    }

    override fun goBackFromAccounts() {
        val reference = verificationId ?: return
        val token = sessionToken() ?: return
        if (isBusy) return
        // Polling stops so that a status read cannot move the screen while the cancel runs.
        stopPolling()
        _state.update { it.copy(isCancelling = true, cancelFailed = false) }
        actionJob = scope.launch {
            val cancelled = transport.cancel(token, reference)
            if (!isActive) return@launch
            // When the cancel gives no answer, a status read supplies one.
            var answer = cancelled.getOrNull()
            if (answer == null) {
                answer = transport.status(token, reference).getOrNull()
                if (!isActive) return@launch
            }
            finishCancellation()
            // Order matters: an ended node is handled first; a successful cancel returns to the
            // picker; an answer that no longer holds the account choice is handled or polled;
            // otherwise cancelFailed keeps the user on the accounts screen.
            when {
                answer != null && BankModel.releaseEndedNode(answer) -> handle(answer)
                cancelled.isSuccess -> goToPicker()
                answer != null && !BankModel.holdsAccountChoice(answer) -> {
                    if (!handle(answer)) startPolling()
                }
                else -> _state.update { it.copy(cancelFailed = true) }
            }
        }
    }

    // ── Bank screens ──────────────────────────────────────────────────────────────

    override fun reviewAccount(account: Map<String, String>) {
        // Review is possible only from the account form with a live reference; errors from an
        // earlier submit are cleared.
        if (isBusy || verificationId == null || _state.value.screen != BankScreen.ACCOUNT_FORM) return
        _state.update {
            it.copy(screen = BankScreen.ACCOUNT_CONFIRM, accountValues = account, accountError = null)
        }
    }

    override fun editAccount() {
        if (isBusy || _state.value.screen != BankScreen.ACCOUNT_CONFIRM) return
        _state.update { it.copy(screen = BankScreen.ACCOUNT_FORM, accountError = null) }
    }

    override fun submitAccount() {
        val reference = verificationId ?: return
        val token = sessionToken() ?: return
        val values = _state.value.accountValues
        // The values were read before this check, from the state the confirm screen shows.
        if (isBusy || _state.value.screen != BankScreen.ACCOUNT_CONFIRM) return
        _state.update { it.copy(isSubmitting = true, cancelFailed = false, accountError = null) }
        actionJob = scope.launch {
            val outcome = transport.submitAccount(token, reference, values)
            if (!isActive) return@launch
            actionJob = null
            _state.update { it.copy(isSubmitting = false) }
            // Success shows waiting, then handle may move elsewhere or polling resumes. On
            // failure, submitError maps the error with the form's field keys: Conflict waits and
            // polls, Invalid returns to the form with the error, and Failed stays on the confirm
            // screen with the error.
            outcome.fold(
                onSuccess = { answer ->
                    _state.update { it.copy(screen = BankScreen.WAITING) }
                    if (!handle(answer)) {
                        startPolling()
                    }
                },
                onFailure = { error ->
                    val failure = BankAccountFields.submitError(
                        error,
                        _state.value.accountFields.map { it.key },
                    )
                    when (failure) {
                        is BankAccountSubmitError.Conflict -> {
                            _state.update { it.copy(screen = BankScreen.WAITING) }
                            startPolling()
                        }
                        is BankAccountSubmitError.Invalid ->
                            _state.update {
                                it.copy(
                                    screen = BankScreen.ACCOUNT_FORM,
                                    accountError = failure,
                                )
                            }
                        is BankAccountSubmitError.Failed ->
                            _state.update {
                                it.copy(accountError = failure)
                            }
                    }
                },
            )
        }
    }

    override fun submitCredentials(credentials: Map<String, String>) {
        val reference = verificationId ?: return
        val token = sessionToken() ?: return
        if (isBusy || _state.value.screen != BankScreen.CREDENTIAL_FORM) return
        _state.update { it.copy(isSubmitting = true, cancelFailed = false, credentialError = null) }
        actionJob = scope.launch {
            val outcome = transport.submitCredentials(token, reference, credentials)
            if (!isActive) return@launch
            val error = outcome.exceptionOrNull()
            if (error == null) {
                actionJob = null
                _state.update {
                    it.copy(
                        screen = BankScreen.WAITING,
                        isSubmitting = false,
                    )
                }
                // getOrThrow cannot throw here because the error was null.
                if (!handle(outcome.getOrThrow())) {
                    startPolling()
                }
                return@launch
            }
            val failure = BankCredentialFields.submitError(error)
            // A conflict is treated as already submitted: the screen waits and polls instead of
            // showing an error.
            if (failure == BankCredentialSubmitError.Conflict) {
                actionJob = null
                _state.update {
                    it.copy(
                        screen = BankScreen.WAITING,
                        isSubmitting = false,
                    )
                }
                startPolling()
                return@launch
            }
            // Reading the task afterwards gives the fields the bank rejected.
            val fields = if (failure is BankCredentialSubmitError.Invalid) {
                (transport.status(token, reference).getOrNull() as? BankAnswer.Value<BankStatus>)
                    ?.value
                    ?.credentialFields
                    .orEmpty()
            } else {
                emptyList()
            }
            // The status read is a suspension point, so cancellation is checked again before the
            // state is written.
            if (!isActive) return@launch
            actionJob = null
            // An empty field list from the status keeps the fields the form already shows.
            _state.update {
                it.copy(
                    isSubmitting = false,
                    credentialFields = fields.ifEmpty { it.credentialFields },
                    credentialError = failure,
                )
            }
        }
    }

    override fun confirmHolder(confirmed: Boolean) {
        val reference = verificationId ?: return
        if (_state.value.screen != BankScreen.CLOSE_MATCH) return
        // Only from the CLOSE_MATCH screen; the answer goes through submitFallback like the other
        // fallback actions.
        submitFallback(method = null) { t -> transport.confirmHolder(t, reference, confirmed) }
    }

    override fun sendDeposits(input: BankDepositInput) {
        val country = _state.value.fallbackCountry ?: return
        // Deposits start only from their form with valid input, and only while microdeposits is
        // still an offered fallback.
        if (_state.value.screen != BankScreen.MICRODEPOSIT || !input.isValid) return
        if (!_state.value.availableFallbacks.contains("microdeposits")) {
            return
        }
        // Deposits are keyed by country rather than by verificationId, so they begin a new check.
        submitFallback(method = "microdeposits") { t -> transport.sendDeposits(t, country, input) }
    }

    override fun confirmAmounts(first: String, second: String) {
        val reference = verificationId ?: return
        // Either amount that bankAmount cannot parse stops the call.
        val a = bankAmount(first) ?: return
        val b = bankAmount(second) ?: return
        // Amounts are sent only from the AMOUNTS screen while the deposit data allows submission.
        if (_state.value.screen != BankScreen.AMOUNTS ||
            _state.value.microdeposits?.canSubmitAmounts != true
        ) {
            return
        }
        submitFallback(method = null) { t -> transport.verifyDeposits(t, reference, listOf(a, b)) }
    }

    override fun uploadStatement(statement: BankStatement) {
        if (_state.value.screen != BankScreen.STATEMENT) {
            return
        }
        if (!_state.value.availableFallbacks.contains("statement")) {
            return
        }
        // fallbackCountry is read when the request runs inside the launched job, not when the
        // action is called.
        submitFallback(method = "statement") { t ->
            transport.uploadStatement(t, _state.value.fallbackCountry, statement)
        }
    }

    /** Sends a fallback action and applies the outcome like any other answer. */
    private fun submitFallback(
        method: String?,
        request: suspend (String) -> Result<BankAnswer<BankStatus>>,
    ) {
        val token = sessionToken() ?: return
        // While a submission's outcome is uncertain, no further fallback action is sent.
        if (isBusy || _state.value.submissionUncertain) return
        stopPolling()
        _state.update { it.copy(isSubmitting = true, fallbackError = null) }
        actionJob = scope.launch {
            val outcome = request(token)
            if (!isActive) return@launch
            actionJob = null
            _state.update { it.copy(isSubmitting = false) }
            // A null outcome or a status that keeps waiting both lead to one more status read.
            if (outcome.getOrNull()?.let { handle(it) } != true) {
                startPolling()
            }
        }
    }

    /** Retries the same route: the fallback form, the account lookup, or the consent for the same bank. */
    override fun retrySameBank() {
        // A previous fallback reopens its form when it is still offered, else the picker; both
        // targets check isBusy themselves.
        _state.value.fallbackMethod?.let { previous ->
            if (_state.value.availableFallbacks.contains(previous)) openFallback(previous) else goToPicker()
            return
        }
        if (isBusy) return
        // An account lookup retry restarts with the values typed before.
        val lookupCountry = _state.value.accountLookupCountry
        if (lookupCountry != null) {
            startAccountLookup(lookupCountry, _state.value.accountValues)
            return
        }
        // forgetConnection keeps the institution, so consent is shown again for the same bank with
        // a fresh connection.
        forgetConnection()
        _state.update { it.copy(screen = BankScreen.CONSENT) }
    }

    override fun continueAfterResult() {
        // Does nothing when no completion was recorded.
        completion?.let(::complete)
    }

    // ── Skip ──────────────────────────────────────────────────────────────────────

    override fun skip() {
        val current = _state.value
        if (current.config == null || isBusy) return
        val token = sessionToken() ?: return
        // Only a bank the result screen reports as unsupported is passed along.
        val unsupported = current.institution?.id
            ?.takeIf {
                // Example: on RESULT with Failure(UNSUPPORTED) the institution id is sent; on any
                // other screen or result kind it is null.
                current.screen == BankScreen.RESULT &&
                    current.resultKind == BankResultKind.Failure(BankFailure.UNSUPPORTED)
            }
        stopPolling()
        _state.update { it.copy(isSkipping = true) }
        actionJob = scope.launch {
            val outcome = transport.skip(token, country = current.fallbackCountry, institutionId = unsupported)
            outcome.fold(
                onSuccess = { answer ->
                    if (answer == null) {
                        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[BankCoordinator] Continue without a bank answered with no next step")
                        // A skip that succeeds without a next step is treated as a failure.
                        failSkip()
                        return@launch
                    }
                    actionJob = null
                    forgetConnection()
                    completion = answer
                    _state.update {
                        // forgetConnection clears completion, so the answer is stored after it;
                        // continueAfterResult on the CONTINUED screen then delivers it.
                        it.copy(screen = BankScreen.CONTINUED, isSkipping = false)
                    }
                },
                onFailure = { error ->
                    if (SdkLogger.isEnabled) Log.e("DiditSDK", "[BankCoordinator] Continue without a bank failed: ${error.message}")
                    failSkip()
                },
            )
        }
    }

    // Clears the skip flag and actionJob before reporting, so the screen is usable again.
    private fun failSkip() {
        actionJob = null
        _state.update { it.copy(isSkipping = false) }
        onError?.invoke()
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────────

    fun didReturnFromBrowser() {
        // Only a waiting screen with no action running restarts the status read.
        if (_state.value.screen == BankScreen.WAITING && !isBusy) {
            // The old wait may be stale: a fresh one checks the status right away.
            stopPolling()
            startPolling()
        }
    }

    // One status read: a handled navigation ends it; a failed read or a status that keeps waiting
    // calls onStillPending, and nothing schedules another read here.
    internal fun startPolling(onStillPending: (() -> Unit)? = null) {
        val reference = verificationId ?: return
        val token = sessionToken() ?: return
        // An active poll already covers this reference, so a second one is not started.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            val answer = transport.status(token, reference).getOrNull()
            if (!isActive) return@launch
            if (answer != null && handle(answer)) return@launch
            onStillPending?.invoke()
        }
    }

    // ── Cancellation ──────────────────────────────────────────────────────────────

    override fun cancelAccountCheck() {
        // Needs a live reference and a token, and no other action may be running.
        val reference = verificationId ?: return
        val token = sessionToken() ?: return
        if (isBusy) return
        _state.update {
            it.copy(
                isCancelling = true,
                cancelFailed = false,
                accountError = null,
                credentialError = null,
            )
        }
        actionJob = scope.launch {
            // A failed cancel falls back to a status read, so the outcome can still be applied.
            var answer = transport.cancel(token, reference).getOrNull()
            if (answer == null) {
                answer = transport.status(token, reference).getOrNull()
            }
            if (!isActive) return@launch
            finishCancellation()
            // cancelFailed is set when no answer arrived, when the status keeps waiting, or when
            // handling left a form holding bank data on screen; for example a cancel answered by a
            // status asking for credentials ends on CREDENTIAL_FORM and is flagged.
            if (answer == null || !handle(answer) || _state.value.screen in FORM_SCREENS) {
                _state.update { it.copy(cancelFailed = true) }
            }
        }
    }

    // ── Fallbacks ─────────────────────────────────────────────────────────────────

    override fun openFallback(method: String) {
        if (isBusy) return
        // A live deposit session resumes on its amounts screen.
        if (method == "microdeposits" && _state.value.canResumeDeposits) {
            _state.update {
                it.copy(screen = BankScreen.AMOUNTS)
            }
            startPolling()
            return
        }
        // Only a method the destination still offers may open a form.
        if (!_state.value.availableFallbacks.contains(method)) return
        // The country is taken from the chosen bank before the update below clears the
        // institution.
        val country = _state.value.institution?.country ?: _state.value.country
        // A new route abandons the live connection.
        forgetConnection()
        _state.update {
            // Any method other than microdeposits opens the statement form; the availability check
            // above limits which methods reach here.
            it.copy(
                screen = if (method == "microdeposits") BankScreen.MICRODEPOSIT else BankScreen.STATEMENT,
                country = country,
                institution = null,
                fallbackError = null,
                usedFallback = true,
            )
        }
    }

    // ── Lifecycle of use ──────────────────────────────────────────────────────────

    /** Call when the screen leaves; any wait for the bank must not outlive it. */
    fun stop() {
        // Jobs are cancelled and their progress flags cleared; the rest of the state is kept, so
        // the screen can show it again.
        configJob?.cancel()
        // configJob is nulled so start can load again after the screen returns.
        configJob = null
        suggestionsJob?.cancel()
        suggestionsJob = null
        searchJob?.cancel()
        // These references are kept, but cancelled jobs report isActive false, so isBusy no longer
        // counts them.
        startJob?.cancel()
        actionJob?.cancel()
        stopPolling()
        _state.update {
            it.copy(isCancelling = false, isSubmitting = false, isLoadingSuggestions = false)
        }
    }

    // ── Internal ──────────────────────────────────────────────────────────────────

    /**
     * Applies a status to the state and navigates as appropriate.
     * Returns true when it moved to another screen and the caller must stop.
     */
    internal fun handle(answer: BankAnswer<BankStatus>): Boolean {
        // StepAdvanced always navigates away, so it returns true after complete.
        return when (answer) {
            is BankAnswer.StepAdvanced -> {
                complete(answer.response)
                true
            }

            is BankAnswer.Value -> apply(answer.value)
        }
    }

    private fun apply(status: BankStatus): Boolean {
        // A blank id does not overwrite the reference already known.
        if (status.verificationId.isNotBlank()) {
            verificationId = status.verificationId
        }
        // Stored even when null, so a status without a connection status clears the previous one.
        connectionStatus = status.connectionStatus
        // A status that is neither null nor pending ends the browser session and any recovery.
        if (status.connectionStatus != null && status.connectionStatus != CONNECTION_PENDING) {
            browserGeneration = null
            recoveringBank = false
        }
        // Overwritten on every status, so a status without a completion clears one from an earlier
        // status.
        completion = status.completion

        // canResumeDeposits is reset on every status and set again only by EnterAmounts below.
        _state.update { current ->
            val state = current.copy(
                institution = BankModel.linkedInstitution(current.institution, status),
                attemptsUsed = status.sameWayAttempts.first,
                maxAttempts = status.sameWayAttempts.second,
                microdeposits = status.microdeposits,
                canResumeDeposits = false,
                holderCount = status.holderCount,
                fallbackError = status.refusalCode ?: current.fallbackError,
                typedLaunch = current.typedLaunch || status.method == "account_lookup",
            )
            // fallbackCountry is computed from the just-updated state, so the per-country maps use
            // the current destination.
            val country = state.fallbackCountry
            state.copy(
                // Per country, so a route offered for one destination cannot open a
                // form pointed at another.
                statusFallbacks = state.statusFallbacks + (country to status.fallbacks.toSet()),
                // A route the server still offers is no longer a refusal of this country.
                refusedMethods = if (status.nextAction != "retry") {
                    state.refusedMethods
                } else {
                    // Example: refusedMethods for the country holds statement and microdeposits,
                    // nextAction is retry and fallbacks has statement, so the entry becomes
                    // microdeposits alone.
                    state.refusedMethods + (country to (state.refusedMethods[country].orEmpty() - status.fallbacks.toSet()))
                },
            )
        }

        // The typed-account and credential flags come from the updated state, so a status with
        // method account_lookup already counts as typed here.
        when (val step = BankModel.stepAfter(status, _state.value.isTypedAccount, _state.value.isCredentialLogin)) {
            BankStatusStep.KeepWaiting -> {
                // Still pending: a fallback form goes back to waiting.
                if (_state.value.screen in
                    setOf(BankScreen.CLOSE_MATCH, BankScreen.MICRODEPOSIT, BankScreen.AMOUNTS, BankScreen.STATEMENT)
                ) {
                    _state.update { it.copy(screen = BankScreen.WAITING) }
                }
                // Returning false tells callers the connection is still pending, so most of them
                // start another status read.
                return false
            }

            is BankStatusStep.ConfirmHolder -> {
                _state.update {
                    it.copy(closeMatch = step.names)
                }
                leaveWaiting(BankScreen.CLOSE_MATCH)
            }

            is BankStatusStep.EnterAccount -> {
                // Without fields the form keeps the ones it already had.
                _state.update {
                    // An empty field list keeps the form's current fields.
                    it.copy(accountFields = step.fields.ifEmpty { it.accountFields })
                }
                leaveWaiting(BankScreen.ACCOUNT_FORM)
            }

            is BankStatusStep.EnterCredentials -> {
                _state.update {
                    it.copy(
                        credentialLaunch = true,
                        credentialFields = step.fields.ifEmpty { it.credentialFields },
                    )
                }
                leaveWaiting(BankScreen.CREDENTIAL_FORM)
            }

            is BankStatusStep.EnterAmounts -> {
                _state.update { state ->
                    state.copy(
                        screen = BankScreen.AMOUNTS,
                        microdeposits = step.deposits,
                        canResumeDeposits = true,
                    )
                }
                // Sets the screen directly without leaveWaiting, so polling and the browser
                // generation are kept, and returns false so callers such as submitFallback read
                // the status again.
                return false
            }

            is BankStatusStep.Complete -> complete(step.response)

            is BankStatusStep.ChooseAccount -> {
                val accounts = step.accounts
                // The earlier selection is kept when it is still listed; otherwise the first
                // account is selected.
                _state.update { state ->
                    state.copy(
                        accounts = accounts,
                        selectedAccountId = state.selectedAccountId
                            ?.takeIf { selected -> accounts.any { it.id == selected } }
                            ?: accounts.first().id,
                    )
                }
                leaveWaiting(BankScreen.ACCOUNTS)
            }

            is BankStatusStep.Show -> {
                // The mask shown on the result is set before deciding between the statement upload
                // and the result screen.
                _state.update { it.copy(accountMask = BankModel.displayMask(status.accountMask)) }

                // A refusal that can be retried goes to the statement upload when it is
                // offered, except for wrong microdeposit amounts.
                if (
                    status.refusalCode != null &&
                    status.nextAction == "retry" &&
                    _state.value.availableFallbacks.contains("statement") &&
                    status.refusalCode != "microdeposit_amounts_incorrect"
                ) {
                    // The refusal is routed to the statement form rather than a result, and true
                    // stops the caller.
                    leaveWaiting(BankScreen.STATEMENT)
                    return true
                }

                // needsAnotherBank is true once no same-way attempts are left, which turns off
                // retrying the same bank.
                show(
                    kind = step.kind,
                    canRetry = step.canRetry,
                    needsAnotherBank = !status.sameWayAttemptsLeft,
                    offersContinue = status.continueOffered,
                    bankAttemptsLeft = status.bankAttemptsLeft,
                )
            }
        }
        // Every branch that reaches here has moved to another screen or completed the step.
        return true
    }

    internal fun show(
        kind: BankResultKind,
        canRetry: Boolean,
        needsAnotherBank: Boolean,
        offersContinue: Boolean,
        bankAttemptsLeft: Boolean,
    ) {
        // A result ends the redirect, so its stored reference is cleared.
        sessionToken()?.let { redirectStore?.clear(it) }
        // The whole result, including the refused institution and the allowed actions, is computed
        // in one update from the same snapshot.
        _state.update { state ->
            // The institution is refused when the result needs another bank.
            val refusedId = state.institution?.id
                ?.takeIf { kind.retryNeedsAnotherBank }
            // Retrying the same way is possible when no fallback was used, or when the fallback
            // used is still offered.
            val retryIsSameBank = state.fallbackMethod == null || state.availableFallbacks.contains(state.fallbackMethod)
            // Continue is offered when the status offers it or the config allows skipping.
            val model = BankModel.actions(
                kind = kind,
                canRetry = canRetry,
                hasCompletion = completion != null,
                offersContinue = offersContinue || state.config?.allowSkip == true,
                typedAccount = state.isTypedAccount,
                accountCheckOnly = state.accountCheckOnly,
                bankAttemptsLeft = bankAttemptsLeft,
            )
            // retrySameBank from the model is kept only when attempts remain and the same route is
            // still available; the refused institution is appended so it can be excluded later.
            state.copy(
                resultKind = kind,
                resultActions = model.copy(
                    retrySameBank = model.retrySameBank && !needsAnotherBank && retryIsSameBank,
                ),
                refusedInstitutionIds = state.refusedInstitutionIds + listOfNotNull(refusedId),
            )
        }
        // leaveWaiting also ends the browser session and polling, so a late status read cannot
        // overwrite the result.
        leaveWaiting(BankScreen.RESULT)
    }

    // Any screen leaving the wait ends the browser session, the recovery and polling together.
    private fun leaveWaiting(screen: BankScreen) {
        browserGeneration = null
        recoveringBank = false
        stopPolling()
        _state.update {
            it.copy(screen = screen)
        }
    }

    private fun stopPolling() {
        // A cancelled poll exits at its next suspension point or at its isActive check, so its
        // answer is not applied.
        pollJob?.cancel()
        pollJob = null
    }

    internal fun complete(response: NextStepResponse) {
        // The connection is forgotten before the callback, so no job or stored reference outlives
        // the step.
        forgetConnection()
        onResponse?.invoke(response)
    }

    companion object {
        /**
         * An ApiException with this status code in start reports the bank step as unsupported
         * instead of an error.
         */
        const val FEATURE_OFF_STATUS = 404

        /**
         * connectionStatus value for a connection still awaiting the bank; any other non-null
         * value counts as finished.
         */
        const val CONNECTION_PENDING = "pending"

        /** Screens carrying bank data that the account cancellation takes back. */
        val FORM_SCREENS = setOf(BankScreen.ACCOUNT_FORM, BankScreen.CREDENTIAL_FORM)

        /**
         * Whether a failure is a refusal from the server: a client error other than
         * a timeout or a rate limit, rather than a transport trouble.
         */
        fun isRefusal(error: Throwable): Boolean {
            // Example: 422 is a refusal; 408, 429, 500 and any non-ApiException error are not.
            val statusCode = (error as? ApiException)?.statusCode ?: return false
            return statusCode in 400..499 && statusCode != 408 && statusCode != 429
        }
    }
}
