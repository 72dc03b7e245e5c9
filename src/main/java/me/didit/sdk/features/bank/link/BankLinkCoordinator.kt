/*
 * Runs one bank-link flow: it redeems a token or a resume code into a session, polls that
 * session's state and turns each state into flags on one StateFlow, which screenOf maps to the
 * page to show. User actions go through perform, which marks the UI busy, calls the session and
 * feeds any returned LinkSessionState back into apply, the same entry point polling uses. A
 * persisted store keeps the token, the bank hop, a resume code and a final result, so a restarted
 * process can pick up mid-hop or replay an outcome it already reached. Background jobs capture
 * sessionEpoch, and cancelSessionWork bumps it so late answers for a retired session are dropped.
 * The result callback fires at most once, guarded by resultDelivered.
 */
package me.didit.sdk.features.bank.link

import android.util.Log
import java.util.Locale
import kotlinx.coroutines.CancellationException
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
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.SdkLogger

/**
 * now, deviceRegion and bringToFront are injected so clock, locale and foregrounding can be
 * swapped; timing supplies the poll, back-off, give-up, search debounce and collecting-patience
 * durations used throughout.
 */
internal class BankLinkCoordinator(
    private val transport: BankLinkTransport,
    private val store: BankLinkStore,
    private val analytics: BankLinkAnalyticsSink,
    private val scope: CoroutineScope,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val timing: BankLinkTiming = BankLinkTiming(),
    private val bringToFront: () -> Unit = {},
    val language: BankLinkLanguage = BankLinkLanguage(null),
    private val deviceRegion: () -> String? = { Locale.getDefault().country.ifEmpty { null } },
) {
    // Internal so same-module code can write state directly; everyone else reads the read-only ui
    // view below.
    internal val _ui = MutableStateFlow(BankLinkUiState())
    val ui: StateFlow<BankLinkUiState> = _ui.asStateFlow()

    // Each kind of background work keeps its Job so it can be cancelled on its own and all
    // together in cancelSessionWork.
    private var pollJob: Job? = null
    private var bootJob: Job? = null
    private var restoreJob: Job? = null
    private var searchJob: Job? = null
    private var institutionsJob: Job? = null
    // The query of the last full institutions load; loadMoreInstitutions refuses to page when it
    // no longer matches the current query, and cancelSessionWork resets it to null.
    private var institutionsQuery: String? = null
    private var moreJob: Job? = null
    // Institution id that startApprovedBank already sent bankStart for, so repeated polls that
    // still report BANK_START do not start the same bank again.
    private var startRequestedFor: String? = null
    // Analytics names already sent by track; add returns false for a repeat, so each name is
    // tracked once per coordinator.
    private val trackedEvents = linkedSetOf<String>()

    // Built by transport.session in open; null before the first open and after retireSession, and
    // most methods return early while it is null.
    private var session: BankLinkSession? = null

    // Bumped whenever session work is cancelled; results from an older epoch are dropped.
    internal var sessionEpoch = 0

    // Session string from the redeem answer; stored in the hop so reopenFromCredential can rebuild
    // the session without a token.
    private var credential = ""
    // Whether the v2 review CONSENT_SHOWN event has been emitted; saved in the hop so a resumed
    // flow for the same linkRef does not emit it again.
    private var hasShownReview = false
    // Guards the one automatic chooseBank for a preset institution; reset with every new session.
    private var didAutoStart = false

    private var presentedToken: String? = null
    // Kept so retryRedeem can exchange the same code again when no token is known.
    private var lastResumeCode: String? = null
    // Hop read during present or resume; open consumes it to restore hasShownReview and then
    // clears it.
    private var resumedHop: BankLinkHop? = null

    // The first Success or Exit built by showSuccess or showExit; both return early once it is
    // set, so the first outcome wins, and finish delivers it.
    private var pendingResult: BankLinkResult? = null
    private var resultDelivered = false
    private var onEvent: (BankLinkEvent) -> Unit = {}
    private var onResult: (BankLinkResult) -> Unit = {}
    private var isBackgrounded = false
    // True only after the host reports the bank sheet really opened; apply checks it before
    // treating a state as the end of the bank visit.
    private var isBankTabLaunched = false
    // Set once BANK_RETURNED has been emitted from a poll, so bankSheetClosed does not emit a
    // second, cancelled one.
    private var isBankReturnReported = false
    private var didResume = false
    // Reset at each boot or resume; used for the success duration and the collecting-patience
    // check.
    private var startedAt: Long = now()

    // True once a stored result was replayed to onResult instead of running the flow.
    var didHandOverKeptResult = false
        private set

    // Registers the callbacks and either replays a stored result or launches a fresh boot for
    // token.
    fun present(
        token: String,
        presentation: String = PRESENTATION,
        onEvent: (BankLinkEvent) -> Unit,
        onResult: (BankLinkResult) -> Unit,
    ) {
        this.onEvent = onEvent
        this.onResult = onResult
        didResume = false
        presentedToken = token
        // Runs before the token comparison because a stale hop with no stored result also drops
        // the stored token.
        discardStaleHop()
        // A different token means a different link, so a result, hop or resume code kept for the
        // old one must not leak into this flow.
        if (store.readToken() != token) {
            store.clearResult()
            store.clearHop()
            store.clearResumeCode()
        }
        store.saveToken(token)
        // Read after the clearing above, so a new token never inherits an old hop.
        resumedHop = store.readHop()
        val replay = store.readResult()
        // A stored result ends the call without any network work: it goes straight to onResult.
        if (replay != null) {
            handOver(replay)
            return
        }
        // Cancelling first leaves only one boot writing state; a later present replaces an earlier
        // one.
        bootJob?.cancel()
        bootJob = scope.launch { boot(token, presentation) }
    }

    // Redeems the token with the store's instance id and opens the session; CancellationException
    // is rethrown so a cancelled boot never shows as an error, and any non-BankLinkException
    // counts as NETWORK.
    private suspend fun boot(token: String, presentation: String) {
        startedAt = now()
        // Clearing canRetryRedeem moves screenOf off the ENDED page while the retry runs.
        _ui.update { it.copy(canRetryRedeem = false) }
        try {
            val redeemed = transport.redeem(token, store.instanceId(), presentation, null)
            open(redeemed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: BankLinkException) {
            applyBootError(e)
        } catch (_: Exception) {
            applyBootError(BankLinkException.NETWORK)
        }
    }

    // Installs the session from a redeem answer, reads translated consent when needed, resets
    // error flags and starts polling.
    private suspend fun open(redeemed: LinkRedeemed) {
        // Bumps the epoch before the new session is set, so any poll or load still running for the
        // old session discards its answer.
        cancelSessionWork()
        presentedToken?.let { store.saveToken(it) }
        // A missing session string becomes an empty credential rather than null.
        val credential = redeemed.session.orEmpty()
        this.credential = credential
        val newSession = transport.session(credential)
        session = newSession

        language.onLink(redeemed.link?.language)
        val link = redeemed.link
        // Only when the language reports needsSummaryRead is the summary fetched to replace the
        // consent rows; on any non-cancellation failure the link's own consent is kept and, if
        // logging is on, an error is logged.
        val linkForUi: LinkSummary? = if (link != null && language.needsSummaryRead) {
            try {
                val translated = newSession.summary().consent
                link.copy(consent = translated ?: link.consent)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (SdkLogger.isEnabled)
                    Log.e("DiditSDK", "[BankLink] the consent rows could not be read in the flow's language")
                link
            }
        } else {
            link
        }

        // Restores hasShownReview only when the hop belonged to this same linkRef and recorded
        // that consent was shown.
        if (resumedHop?.let { it.consentShown && it.linkRef == redeemed.linkRef } == true) hasShownReview = true
        resumedHop = null
        // isContractV2 holds only for CONNECT links whose redeem reported contract version 2;
        // entrySeen stays true once set, and a resumed flow counts as having seen the entry.
        _ui.update {
            it.copy(
                link = linkForUi, linkRef = redeemed.linkRef,
                entrySeen = it.entrySeen || didResume,
                isContractV2 = linkForUi?.modeValue == BankLinkMode.CONNECT && redeemed.contractVersion == 2,
                isBusy = false, actionError = null, isSessionLost = false,
                canRetryRedeem = false, isNotFound = false, isEnded = false,
            )
        }
        // track sends OPENED to analytics once per coordinator, even if the session is reopened
        // later.
        track(BankLinkAnalyticsName.OPENED, BankLinkEventName.OPENED, mapOf(
            "link_id" to redeemed.link?.id, "mode" to redeemed.link?.modeValue?.wire,
            "access" to redeemed.link?.accessValue?.wire, "presentation" to PRESENTATION,
        ))
        pollNow()
    }

    // Maps a failed redeem or resume to UI state; the checks run in order and each returns, so
    // only the first matching case applies.
    private fun applyBootError(error: BankLinkException) {
        // Stops polling and drops the session first, so no late poll can overwrite the failure
        // state.
        retireSession()
        // Not-found is the one boot error that delivers a result at once, without waiting for
        // close.
        if (error.isNotFound) {
            _ui.update { it.copy(ending = BankLinkEnding.FAILED, isNotFound = true) }
            emit(BankLinkEventName.EXIT, mapOf("reason" to BankLinkExitReason.FAILED.wire, "step" to null))
            deliver(BankLinkResult.Exit(BankLinkExit(BankLinkExitReason.FAILED, null, didResume)))
            return
        }
        if (error.isSessionLost) {
            _ui.update { it.copy(isSessionLost = true) }
            // Without a stored result the token and hop are useless after the session is lost, so
            // later present or resume calls do not reuse them.
            if (store.readResult() == null) {
                store.clearToken()
                store.clearHop()
            }
            return
        }
        if (error.isAppNotAllowed) {
            if (SdkLogger.isEnabled)
                Log.e(
                    "DiditSDK",
                    "[BankLink] The link was refused: this app's id (${DiditSdk.applicationContext?.packageName}) is not registered for this application's Bank Link settings (native apps).",
                )
            _ui.update { it.copy(ending = BankLinkEnding.FAILED) }
            showExit()
            return
        }
        when (error.code) {
            "link_ended", "link_cancelled", "link_expired", "link_already_redeemed" -> {
                _ui.update { it.copy(ending = BankLinkEnding.of(error.linkStatus, error.code)) }
                showExit()
                return
            }
            else -> {}
        }
        // After a resume the stored token is dropped; retryRedeem can still use presentedToken or
        // lastResumeCode.
        if (didResume) store.clearToken()
        // Any other error is retryable: canRetryRedeem makes screenOf show the ended page with a
        // retry.
        _ui.update {
            it.copy(ending = BankLinkEnding.FAILED, actionError = error, canRetryRedeem = true)
        }
        emit(BankLinkEventName.ERROR, mapOf("code" to eventCode(error)))
    }

    // Replaces any running loop, so the give-up clock in pollLoop restarts from zero.
    fun pollNow() {
        pollJob?.cancel()
        pollJob = scope.launch { pollLoop() }
    }

    // Only the bank visit, returning, collecting and finishing screens keep polling; other screens
    // wait for the user.
    private fun pollingWanted(): Boolean = when (_ui.value.screen) {
        BankLinkScreen.BANK_HOP, BankLinkScreen.RETURNING,
        BankLinkScreen.COLLECTING, BankLinkScreen.FINISHING -> true
        else -> false
    }

    // Used after a write so polling resumes only when the resulting screen wants it.
    internal fun pollAfterWrite() { if (pollingWanted()) pollNow() }

    // Polls the session state, slowing down after a while and giving up after the configured limit.
    private suspend fun pollLoop() {
        // With, say, pollMs 2000, slowAfterMs 30000 and slowMs 5000, polls run every 2 s for the
        // first 30 s, then every 5 s until giveUpAfterMs elapses.
        val pollStartedAt = now()
        // Captured once; a poll answering after cancelSessionWork is ignored instead of applied to
        // the new session.
        val epoch = sessionEpoch
        while (scope.isActive) {
            // A retired session ends the loop quietly.
            val current = session ?: return
            val state: LinkSessionState? = try {
                current.poll()
            } catch (e: CancellationException) {
                throw e
            } catch (e: BankLinkException) {
                if (epoch != sessionEpoch) return
                applyPollError(e)
                // Session loss and link end stop the loop; other errors fall through with no state
                // and retry after the usual delay.
                if (e.isSessionLost || e.isLinkEnded || !pollingWanted()) return
                null
            } catch (_: Exception) {
                if (epoch != sessionEpoch) return
                applyPollError(BankLinkException.NETWORK)
                if (!pollingWanted()) return
                null
            }
            if (epoch != sessionEpoch) return
            if (state != null) {
                apply(state)
                if (!pollingWanted()) return
            }
            val waitedMs = now() - pollStartedAt
            // On give-up the sheet flag is cleared and hasCheckedAgain set, so a BANK_HOP screen
            // moves to RETURNING; nothing polls again until pollNow.
            if (waitedMs >= timing.giveUpAfterMs) {
                _ui.update { it.copy(isBankSheetOpen = false, hasCheckedAgain = true) }
                return
            }
            if (waitedMs >= timing.slowAfterMs) delay(timing.slowMs) else delay(timing.pollMs)
        }
    }

    // Sorts a poll failure into session loss, link end or a recoverable error.
    private fun applyPollError(error: BankLinkException) {
        if (error.isSessionLost) {
            _ui.update { it.copy(isSessionLost = true) }
            emit(BankLinkEventName.ERROR, mapOf("code" to "session_expired"))
        } else if (error.isLinkEnded) {
            _ui.update { it.copy(ending = BankLinkEnding.of(error.linkStatus, error.code)) }
            showExit()
        } else {
            // A second failure with the same code replaces the error without another ERROR event;
            // two network failures in a row emit one event.
            val repeated = _ui.value.actionError?.code == error.code
            _ui.update { it.copy(actionError = error) }
            if (!repeated) emit(BankLinkEventName.ERROR, mapOf("code" to eventCode(error)))
        }
    }

    // Stores a new session state, clears local overlays on a step change, and reacts to the step
    // and status.
    internal fun apply(state: LinkSessionState) {
        val previousStep = _ui.value.state?.stepValue
        // Choosing another bank, reviewing a one-time attempt and finishing in the background are
        // local views that end whenever the server moves to another step.
        _ui.update {
            it.copy(
                state = state, actionError = null,
                isChoosingAnotherBank =
                    if (state.stepValue != previousStep) false else it.isChoosingAnotherBank,
                isReviewingOneTime = if (state.stepValue != previousStep) false else it.isReviewingOneTime,
                isFinishingInBackground = if (
                    state.stepValue != previousStep
                ) false else it.isFinishingInBackground,
            )
        }
        // The visit can only end after the host confirmed the sheet opened; otherwise
        // bankSheetOpened checks the state itself.
        if (_ui.value.isBankSheetOpen && isBankTabLaunched) endBankVisitIfOver(state)

        when (state.stepValue) {
            BankLinkStep.INSTITUTION -> {
                // A preset institution is started automatically once, right away for v1 links and
                // after the entry page for v2; a latched failure or no preset falls back to
                // loading the picker list.
                if (!state.statusValue.isFinal) {
                    val chosen = _ui.value.link?.institution
                    val errorLatched = _ui.value.presetBankFailed || _ui.value.recoverableFailure != null
                    if (chosen != null && !errorLatched) {
                        if (!didAutoStart && (_ui.value.entrySeen || !_ui.value.isContractV2)) {
                            didAutoStart = true
                            chooseBank(chosen)
                        }
                    } else {
                        loadInstitutions()
                    }
                }
            }
            // startApprovedBank is a no-op for v1 links and for an institution already requested.
            BankLinkStep.BANK_START -> if (!state.statusValue.isFinal) startApprovedBank()
            // loadAccounts returns early once accounts are loaded, so repeated polls at this step
            // fetch them once.
            BankLinkStep.ACCOUNTS -> if (!state.statusValue.isFinal) loadAccounts()
            BankLinkStep.COLLECTING -> {
                // Once collecting has lasted longer than collectingPatienceMs since startedAt, the
                // flag switches the screen from COLLECTING to FINISHING; it is set once and
                // cleared by a step change.
                if (
                    !_ui.value.isFinishingInBackground &&
                    now() - startedAt > timing.collectingPatienceMs
                ) {
                    _ui.update { it.copy(isFinishingInBackground = true) }
                }
            }
            else -> {}
        }

        // Emitted on entering the consent step only, not on every poll that stays there.
        if (state.stepValue == BankLinkStep.CONSENT && previousStep != BankLinkStep.CONSENT) {
            emit(BankLinkEventName.CONSENT_SHOWN, mapOf("link_id" to state.linkId, "consent_version" to (_ui.value.link?.consent?.version ?: "")))
        }
        // In a v2 review, approval possible means consent is on screen, so CONSENT_SHOWN is sent
        // once; without approval, and not picking another bank, the review consent is fetched.
        if (state.stepValue == BankLinkStep.REVIEW && _ui.value.isContractV2) {
            if (_ui.value.canApprove) {
                if (!hasShownReview) {
                    hasShownReview = true
                    emit(BankLinkEventName.CONSENT_SHOWN, mapOf("link_id" to state.linkId, "consent_version" to (_ui.value.consent?.version ?: "")))
                }
            } else if (!_ui.value.isChoosingAnotherBank) {
                restoreReviewConsent()
            }
        }

        // A completed link with a failed first sync ends as FAILED; a completed link still
        // collecting waits for a later poll before success; other final statuses end with an
        // ending derived from status and error code.
        if (state.statusValue == LinkStatus.COMPLETED) {
            if (firstSyncFailed(state)) {
                _ui.update { it.copy(ending = BankLinkEnding.FAILED) }
                showExit()
            } else if (state.stepValue != BankLinkStep.COLLECTING) {
                showSuccess()
            }
        } else if (state.statusValue.isFinal) {
            _ui.update { it.copy(ending = BankLinkEnding.of(state.status, state.error?.code)) }
            showExit()
        }
    }

    // Re-applying the current state lets v2 auto-start the preset bank, which waits for entrySeen.
    fun continueFromEntry() {
        _ui.update { it.copy(entrySeen = true) }
        if (_ui.value.isContractV2) _ui.value.state?.let { apply(it) }
    }

    fun setConsentChecked(checked: Boolean) { _ui.update { it.copy(consentChecked = checked) } }

    // Fetches the v2 review consent unless it already failed or a fetch is running; with no
    // institution id or session it fails at once so the picker shows.
    private fun restoreReviewConsent() {
        val current = _ui.value
        val institutionId = current.state?.detail?.institutionId
        val liveSession = session
        if (current.reviewConsentFailed || restoreJob?.isActive == true) return
        if (institutionId == null || liveSession == null) {
            failReviewConsent()
            return
        }
        val epoch = sessionEpoch
        restoreJob = scope.launch { restoreReviewConsent(liveSession, institutionId, epoch) }
    }

    // reviewConsentFailed sends the review screen to the picker, so the list is loaded if it is
    // empty.
    internal fun failReviewConsent() {
        _ui.update { it.copy(reviewConsentFailed = true) }
        if (_ui.value.institutions.isEmpty()) loadInstitutions()
    }

    // Declining is always sent; accepting needs canApprove. For v2 the institution comes from the
    // state detail, else from the chosen institution, and v1 sends none.
    fun acceptConsent(accepted: Boolean) {
        if (_ui.value.link == null || _ui.value.isBusy) return
        if (accepted && !_ui.value.canApprove) return
        val version = _ui.value.consent?.version ?: ""
        val institutionId = if (_ui.value.isContractV2) {
            _ui.value.state?.detail?.institutionId ?: _ui.value.institution?.id
        } else {
            null
        }
        perform({ it.consent(version, accepted, institutionId) }) {
            if (accepted) {
                emit(
                    BankLinkEventName.CONSENT_ACCEPTED,
                    mapOf("link_id" to it.linkId, "consent_version" to version),
                )
            }
        }
    }

    // Only records the choice; chooseSegment also sends it.
    fun setSegment(segment: String) { _ui.update { it.copy(segmentChoice = segment) } }

    fun chooseSegment(segment: String) { _ui.update { it.copy(segmentChoice = segment) }; perform({ it.segment(segment) }) }

    // Loads the first page for the current query and country; a second call for the same query
    // while loading is skipped unless it is a retry.
    fun loadInstitutions(retry: Boolean = false) {
        val query = _ui.value.query
        if (_ui.value.isLoadingInstitutions && institutionsQuery == query && !retry) return
        institutionsJob?.cancel()
        moreJob?.cancel()
        institutionsQuery = query
        val country = _ui.value.country
        _ui.update {
            it.copy(
                isLoadingInstitutions = true, isRetryingInstitutions = retry,
                isLoadingMore = false,
            )
        }
        // The launch captures epoch, country and query so a newer session or search cannot mix
        // with this answer.
        val epoch = sessionEpoch
        institutionsJob = scope.launch {
            val current = session ?: return@launch
            try {
                val page = current.institutions(country, query, null)
                if (epoch != sessionEpoch) return@launch
                val filters = page.countries.orEmpty()
                val items = page.items.orEmpty()
                // Resets paging to the new first page and updates ineligible ids through
                // withListed.
                _ui.update {
                    it.copy(
                        institutions = items, isLoadingInstitutions = false, institutionsFailed = false,
                        hasLoadedInstitutions = true, isRetryingInstitutions = false,
                        institutionsTotal = page.total, nextCursor = page.nextCursor,
                        moreError = null,
                        ineligibleBankIds = it.ineligibleBankIds.withListed(page.items),
                    )
                }
                // With no country chosen, more than one country filter asks settleCountry to pick
                // one; one or none are just stored.
                if (country == null) {
                    if (filters.size > 1) settleCountry(filters)
                    else _ui.update { it.copy(knownCountries = filters) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failure empties the list and drops the cursor, so loadMoreInstitutions has
                // nothing to page.
                if (epoch != sessionEpoch) return@launch
                _ui.update {
                    it.copy(
                        institutions = emptyList(), isLoadingInstitutions = false, institutionsFailed = true,
                        isRetryingInstitutions = false, nextCursor = null,
                    )
                }
            }
        }
    }

    // Chooses the country matching the device region when the alpha-3 form of that region is among
    // countries; otherwise opens the chooser.
    private fun settleCountry(countries: List<String>) {
        _ui.update { it.copy(knownCountries = countries) }
        val alpha3 = deviceRegion()?.let { CountryUtils.alpha2ToAlpha3(it.uppercase()) }
        val inferred = countries.firstOrNull { it == alpha3 }
        if (inferred != null) {
            chooseCountry(inferred)
        } else {
            _ui.update { it.copy(isChoosingCountry = true) }
        }
    }

    // Resets list, query and paging for the new country and starts a fresh load.
    fun chooseCountry(alpha3: String) {
        _ui.update {
            it.copy(
                institutions = emptyList(), hasLoadedInstitutions = false, query = "",
                institutionsTotal = null, nextCursor = null, country = alpha3, isChoosingCountry = false,
                // A load still running is for no country: the reload below replaces it.
                isLoadingInstitutions = false,
            )
        }
        // Cancels a pending debounced search so it does not start a second load.
        searchJob?.cancel()
        loadInstitutions()
    }

    fun changeCountry() { _ui.update { it.copy(isChoosingCountry = true) } }

    // The chooser cannot be dismissed until a country has been chosen.
    fun closeCountryChooser() {
        if (_ui.value.country != null) _ui.update { it.copy(isChoosingCountry = false) }
    }

    // Fetches the next page only when a cursor exists, no load is running and the cursor belongs
    // to the current query.
    fun loadMoreInstitutions() {
        val current = _ui.value
        val cursor = current.nextCursor ?: return
        if (current.isLoadingMore || current.isLoadingInstitutions ||
            institutionsQuery != current.query) return
        val liveSession = session ?: return
        _ui.update { it.copy(isLoadingMore = true, moreError = null) }
        val epoch = sessionEpoch
        val query = institutionsQuery ?: ""
        val country = current.country
        moreJob = scope.launch { loadMoreInstitutions(this@BankLinkCoordinator, liveSession, country, query, cursor, epoch) }
    }

    fun retryOrLoadMore() {
        if (_ui.value.moreError != null) retryMoreInstitutions() else loadMoreInstitutions()
    }

    // A RESTART error restarts from the first page; any other error retries the same cursor.
    fun retryMoreInstitutions() {
        if (_ui.value.moreError == BankListMoreError.RESTART) loadInstitutions(retry = true)
        else loadMoreInstitutions()
    }

    fun retryInstitutions() { loadInstitutions(retry = true) }

    // Each keystroke restarts the debounce, so only the last text within searchDebounceMs triggers
    // loadInstitutions.
    fun search(text: String) {
        if (_ui.value.query == text) return
        _ui.update { it.copy(query = text) }
        searchJob?.cancel()
        searchJob = scope.launch { delay(timing.searchDebounceMs); loadInstitutions() }
    }

    // Starts a bank, or for a v2 flow before the bank hop, asks the server to switch the reviewed
    // institution and shows its consent.
    fun chooseBank(bank: LinkInstitutionRef) {
        if (session == null || bank.id == null || _ui.value.isBusy) return
        if (bank.id in _ui.value.ineligibleBankIds) return
        // fromReview keeps the another-bank overlay and the start refusal until the switch
        // succeeds.
        val fromReview = _ui.value.isContractV2 &&
            _ui.value.state?.stepValue != BankLinkStep.BANK_HOP
        restoreJob?.cancel()
        _ui.update {
            it.copy(
                entrySeen = true, institution = bank, presetBankFailed = false,
                isChoosingAnotherBank = if (fromReview) it.isChoosingAnotherBank else false,
                startRefusal = if (fromReview) it.startRefusal else null,
                hasCheckedAgain = false,
            )
        }
        // Cleared so startApprovedBank may start the newly chosen bank.
        startRequestedFor = null
        emit(BankLinkEventName.INSTITUTION_SELECTED, mapOf("institution_id" to bank.id, "country" to bank.country))
        if (fromReview) {
            perform({ it.chooseInstitution(bank.id) }) { response ->
                _ui.update {
                    it.copy(
                        consentChecked = false, isChoosingAnotherBank = false,
                        reviewConsent = response.consent,
                        reviewConsentFor = response.state?.detail?.institutionId ?: bank.id,
                        reviewConsentFailed = false, startRefusal = null,
                    )
                }
                response.state?.let(::apply)
            }
        } else {
            perform({ it.bankStart(bank.id) }) { handleBankStarted(it) }
        }
    }

    // Sends bankStart once per approved institution in v2 flows, unless busy or the last start was
    // refused.
    private fun startApprovedBank() {
        val current = _ui.value
        val institutionId = current.state?.detail?.institutionId ?: return
        if (
            !current.isContractV2 || current.isBusy ||
            current.startRefusal != null || startRequestedFor == institutionId
        ) return
        startRequestedFor = institutionId
        perform({ it.bankStart(institutionId) }) { handleBankStarted(it) }
    }

    // Applies the returned state first, then opens the bank only for a redirect launch with a
    // non-empty URL that passes isSafeLaunchUrl.
    internal fun handleBankStarted(answer: LinkStartAnswer) {
        answer.state?.let(::apply)
        val url = answer.launch?.url
        if (answer.launch?.type == "redirect" && !url.isNullOrEmpty() && isSafeLaunchUrl(url)) {
            openBankSheet(url)
        } else {
            _ui.update { it.copy(isBankSheetOpen = false) }
        }
        pollAfterWrite()
    }

    // No-op for v1 links; the list is loaded if the picker would be empty.
    fun chooseAnotherBankFromReview() {
        if (!_ui.value.isContractV2) return
        _ui.update { it.copy(isChoosingAnotherBank = true) }
        if (_ui.value.institutions.isEmpty()) loadInstitutions()
    }

    // Persists the hop before the UI asks the host to open the URL, so a process killed during the
    // bank visit can be resumed from it.
    private fun openBankSheet(url: String) {
        val linkRef = _ui.value.linkRef ?: return
        val state = _ui.value.state ?: return
        store.saveHop(BankLinkHop(
            linkRef, credential, state.step ?: "", now(), hasShownReview,
            if (_ui.value.isContractV2) 2 else null,
        ))
        // A new visit resets both flags so its return is reported once.
        isBankReturnReported = false
        isBankTabLaunched = false
        emit(BankLinkEventName.BANK_REDIRECT, mapOf("via" to "popup"))
        _ui.update {
            it.copy(
                isBankSheetOpen = true, pendingBankUrl = url,
            )
        }
    }

    // The visit ends once the state leaves BANK_HOP or turns final; the result is cancelled for a
    // bank_cancelled error, failed for any other error or a non-completed final status, else ok.
    private fun endBankVisitIfOver(state: LinkSessionState) {
        if (state.stepValue == BankLinkStep.BANK_HOP && !state.statusValue.isFinal) return
        _ui.update { it.copy(isBankSheetOpen = false, hasCheckedAgain = true) }
        isBankTabLaunched = false
        val result = when {
            state.error?.code == "bank_cancelled" -> "cancelled"
            state.error != null -> "failed"
            state.statusValue.isFinal && state.statusValue != LinkStatus.COMPLETED -> "failed"
            else -> "ok"
        }
        emit(BankLinkEventName.BANK_RETURNED, mapOf("result" to result))
        isBankReturnReported = true
        bringToFront()
    }

    // opened false means the host could not show the bank, reported as a NETWORK error; if opened
    // and the state already left the hop, the visit ends at once.
    fun bankSheetOpened(opened: Boolean) {
        isBankTabLaunched = opened
        _ui.update {
            it.copy(
                isBankSheetOpen = opened, pendingBankUrl = null,
                actionError = if (opened) it.actionError else BankLinkException.NETWORK,
            )
        }
        if (opened) _ui.value.state?.let(::endBankVisitIfOver)
    }

    // Emits a cancelled return unless a poll already reported one, then polls to learn where the
    // bank left the flow.
    fun bankSheetClosed() {
        isBankTabLaunched = false
        _ui.update { it.copy(isBankSheetOpen = false) }
        if (!isBankReturnReported) emit(BankLinkEventName.BANK_RETURNED, mapOf("result" to "cancelled"))
        _ui.update { it.copy(hasCheckedAgain = true) }
        pollNow()
    }

    fun checkAgain() {
        pollNow()
    }

    // Unlike chooseAnotherBankFromReview, this always reloads the list.
    fun openAnotherBank() {
        _ui.update { it.copy(isChoosingAnotherBank = true, isReviewingOneTime = false) }
        loadInstitutions()
    }

    fun reviewOneTime() {
        _ui.update { it.copy(isChoosingAnotherBank = false, isReviewingOneTime = true) }
    }

    fun closeLocalView() {
        _ui.update { it.copy(isChoosingAnotherBank = false, isReviewingOneTime = false) }
        pollAfterWrite()
    }

    fun setEmail(text: String) { _ui.update { it.copy(email = text) } }
    fun setCode(text: String) { _ui.update { it.copy(code = text) } }

    // Only checks that the trimmed text contains an at sign and a dot; failures set a local error
    // with status 0 on the email field.
    fun submitEmail() {
        val trimmed = _ui.value.email.trim()
        if (!trimmed.contains("@") || !trimmed.contains(".")) {
            _ui.update { it.copy(actionError = BankLinkException(0, "invalid_email", field = "email")) }
            return
        }
        perform({ it.email(trimmed) })
    }

    fun submitCode() {
        val code = _ui.value.code
        perform({ it.verifyEmail(code) })
    }

    // Resending re-submits the email and runs the same check.
    fun resendCode() = submitEmail()

    // Not kept in a Job, so it is never cancelled, but the epoch check drops answers for a retired
    // session; accounts the server marks selected start selected.
    fun loadAccounts() {
        if (_ui.value.offeredAccounts != null) return
        _ui.update { it.copy(accountsFailed = false) }
        val epoch = sessionEpoch
        scope.launch {
            val current = session ?: return@launch
            try {
                val list = current.accounts()
                if (epoch != sessionEpoch) return@launch
                _ui.update {
                    it.copy(
                        offeredAccounts = list,
                        selectedAccounts = list.items.orEmpty().filter { a -> a.selected == true }.map { a -> a.selectionToken }.toSet(),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (epoch != sessionEpoch) return@launch
                _ui.update { it.copy(accountsFailed = true) }
            }
        }
    }

    // add returns false for a token already present, which is then removed, so the call toggles.
    fun toggleAccount(token: String) {
        _ui.update {
            val next = it.selectedAccounts.toMutableSet()
            if (!next.add(token)) next.remove(token)
            it.copy(selectedAccounts = next)
        }
    }

    // Keeps the offered order and drops selections no longer offered; the minimum is at least 1,
    // so a null or zero minSelected still needs one account.
    fun shareAccounts() {
        val list = _ui.value.offeredAccounts ?: return
        val selected = _ui.value.selectedAccounts
        val chosen = list.items.orEmpty().map { it.selectionToken }.filter { it in selected }
        val min = maxOf(list.minSelected ?: 1, 1)
        if (chosen.size < min) return
        perform({ it.selectAccounts(chosen) }) { emit(BankLinkEventName.ACCOUNTS_SELECTED, mapOf("count" to chosen.size)) }
    }

    fun confirm(kind: String, accepted: Boolean) {
        perform({ it.confirm(kind, accepted) })
    }

    fun continueRenewal() {
        _ui.value.link?.institution?.let { chooseBank(it) }
    }

    fun reconfirm(accepted: Boolean) {
        perform({ it.reconfirm(accepted) })
    }

    fun decline() {
        perform({ it.cancel() })
    }

    // Delivers the outcome on dismissal: completed links end as success or failed sync, final
    // statuses as exit, and an unfinished flow as a CLOSED exit carrying the current step.
    fun close() {
        pollJob?.cancel()
        if (resultDelivered) return
        if (pendingResult == null) {
            val state = _ui.value.state
            if (state != null && state.statusValue == LinkStatus.COMPLETED) {
                if (firstSyncFailed(state)) {
                    _ui.update { it.copy(ending = BankLinkEnding.FAILED) }
                    showExit()
                } else {
                    showSuccess()
                }
            } else if (_ui.value.screen != BankLinkScreen.ENDED) {
                if (state?.statusValue?.isFinal == true) {
                    showExit()
                } else {
                    emit(
                        BankLinkEventName.EXIT,
                        mapOf("reason" to BankLinkExitReason.CLOSED.wire, "step" to state?.stepValue?.wire),
                    )
                    // Set directly instead of through showExit, so a closed, unfinished flow
                    // stores no replayable result.
                    pendingResult = BankLinkResult.Exit(
                        BankLinkExit(BankLinkExitReason.CLOSED, state?.stepValue, didResume),
                    )
                }
            } else {
                showExit()
            }
        }
        finish()
    }

    // Polling continues while the bank sheet is open so the return is noticed.
    fun appDidEnterBackground() {
        isBackgrounded = true
        if (!_ui.value.isBankSheetOpen) pollJob?.cancel()
    }

    fun appWillEnterForeground() {
        if (!isBackgrounded) return
        isBackgrounded = false
        if (pollingWanted()) pollNow()
    }

    // Marks the bank visit as over and re-polls to see where it ended.
    fun handleReturn() {
        _ui.update { it.copy(isBankSheetOpen = false, hasCheckedAgain = true) }
        pollNow()
    }

    // Replays a stored result first; otherwise prefers a saved resume code, then a saved hop,
    // rebooting with the token when one exists or else from the hop's credential. Returns false
    // when nothing can be resumed.
    fun resume(
        onEvent: (BankLinkEvent) -> Unit,
        onResult: (BankLinkResult) -> Unit,
    ): Boolean {
        this.onEvent = onEvent
        this.onResult = onResult
        store.readResult()?.let {
            handOver(it)
            return true
        }
        discardStaleHop()
        presentedToken = store.readToken()
        val code = store.readResumeCode()
        if (!code.isNullOrEmpty()) {
            resumedHop = store.readHop()
            store.clearResumeCode()
            store.clearHop()
            didResume = true
            retireSession()
            bootJob?.cancel()
            bootJob = scope.launch { exchangeResumeCode(code) }
            return true
        }
        val hop = store.readHop() ?: return false
        val token = store.readToken()
        resumedHop = hop
        retireSession()
        _ui.update { it.copy(linkRef = hop.linkRef) }
        didResume = true
        bootJob?.cancel()
        if (token != null) {
            store.clearHop()
            bootJob = scope.launch { reresume(token, hop) }
        } else {
            bootJob = scope.launch { reopenFromCredential(hop) }
        }
        return true
    }

    // Rebuilds the session from the hop credential alone and opens it with the summary as the
    // link; RESUMED is tracked only when opening succeeds.
    private suspend fun reopenFromCredential(hop: BankLinkHop) {
        startedAt = now()
        _ui.update { it.copy(canRetryRedeem = false) }
        try {
            val summary = transport.session(hop.session).summary()
            open(LinkRedeemed(hop.session, null, summary, hop.linkRef, hop.contractVersion))
            analytics.track(
                BankLinkAnalyticsName.RESUMED.wire,
                BankLinkAnalytics.sanitized(
                    mapOf(
                        "mode" to (_ui.value.link?.modeValue?.wire ?: ""),
                        "access" to _ui.value.effectiveAccess.wire, "presentation" to PRESENTATION,
                        "step" to (_ui.value.state?.step ?: ""), "link_ref" to hop.linkRef,
                        "sdk_version" to SDK_VERSION,
                    ),
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: BankLinkException) {
            applyBootError(e)
        } catch (_: Exception) {
            applyBootError(BankLinkException.NETWORK)
        }
    }

    // Clears the resume code and hop before exchanging so the same code is not replayed from the
    // store.
    fun resumeWithCode(code: String) {
        if (code.isEmpty()) return
        didResume = true
        retireSession()
        _ui.update { it.copy(isBankSheetOpen = false, hasCheckedAgain = true) }
        store.clearResumeCode()
        store.clearHop()
        bootJob?.cancel()
        bootJob = scope.launch { exchangeResumeCode(code) }
    }

    // RESUMED is tracked only after the exchange opens a session; failures go through
    // applyBootError.
    private suspend fun exchangeResumeCode(code: String) {
        lastResumeCode = code
        startedAt = now()
        _ui.update { it.copy(canRetryRedeem = false) }
        try {
            val redeemed = transport.resume(code, store.instanceId())
            store.clearResumeCode()
            open(redeemed)
            analytics.track(
                BankLinkAnalyticsName.RESUMED.wire,
                BankLinkAnalytics.sanitized(
                    mapOf(
                        "mode" to (_ui.value.link?.modeValue?.wire ?: ""),
                        "access" to _ui.value.effectiveAccess.wire, "presentation" to PRESENTATION,
                        "step" to (_ui.value.state?.step ?: ""), "link_ref" to (_ui.value.linkRef ?: ""),
                        "sdk_version" to SDK_VERSION,
                    ),
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: BankLinkException) {
            applyBootError(e)
        } catch (_: Exception) {
            applyBootError(BankLinkException.NETWORK)
        }
    }

    // Marks the replay so the host can tell a kept result from a fresh one.
    private fun handOver(replay: BankLinkReplay) {
        didHandOverKeptResult = true
        deliver(replay.result)
    }

    // boot catches every non-cancellation error itself, so RESUMED is tracked here even when the
    // reboot failed.
    private suspend fun reresume(token: String, hop: BankLinkHop) {
        boot(token, PRESENTATION)
        analytics.track(
            BankLinkAnalyticsName.RESUMED.wire,
            BankLinkAnalytics.sanitized(
                mapOf(
                    "mode" to (_ui.value.link?.modeValue?.wire ?: ""),
                    "access" to _ui.value.effectiveAccess.wire, "presentation" to PRESENTATION,
                    "step" to (_ui.value.state?.step ?: ""), "link_ref" to hop.linkRef,
                    "sdk_version" to SDK_VERSION,
                ),
            ),
        )
    }

    // The token is preferred over the last resume code; with neither, the flow ends as FAILED.
    fun retryRedeem() {
        val token = presentedToken ?: store.readToken()
        val resume = lastResumeCode
        if (_ui.value.isBusy) return
        bootJob?.cancel()
        when {
            token != null -> {
                bootJob = scope.launch { boot(token, PRESENTATION) }
            }
            resume != null -> {
                bootJob = scope.launch { exchangeResumeCode(resume) }
            }
            else -> {
                _ui.update { it.copy(ending = BankLinkEnding.FAILED, canRetryRedeem = false) }
                showExit()
            }
        }
    }

    fun retryBankStart() { _ui.value.institution?.let { chooseBank(it) } }

    // Allows one action at a time through isBusy; a LinkSessionState answer is applied before
    // onSuccess, and answers arriving after an epoch bump are dropped.
    private fun <T> perform(
        call: suspend (BankLinkSession) -> T,
        onSuccess: (T) -> Unit = {},
    ) {
        val captured = session ?: return
        if (_ui.value.isBusy) return
        val epoch = sessionEpoch
        _ui.update { it.copy(isBusy = true, actionError = null) }
        scope.launch {
            try {
                val result = call(captured)
                if (epoch != sessionEpoch) return@launch
                _ui.update { it.copy(isBusy = false) }
                if (result is LinkSessionState) apply(result)
                onSuccess(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: BankLinkException) {
                if (epoch != sessionEpoch) return@launch
                _ui.update { it.copy(isBusy = false) }
                applyActionError(e)
            } catch (_: Exception) {
                if (epoch != sessionEpoch) return@launch
                _ui.update { it.copy(isBusy = false) }
                applyActionError(BankLinkException.NETWORK)
            }
        }
    }

    // A v2 refusal at BANK_START latches startRefusal so the picker shows; an error at INSTITUTION
    // latches presetBankFailed; wrong_step triggers a poll to resync.
    internal fun applyActionError(error: BankLinkException) {
        when {
            error.isSessionLost -> {
                _ui.update { it.copy(isSessionLost = true) }
                emit(BankLinkEventName.ERROR, mapOf("code" to "session_expired"))
            }
            error.isLinkEnded -> {
                _ui.update { it.copy(ending = BankLinkEnding.of(error.linkStatus, error.code)) }
                showExit()
            }
            else -> {
                val state = _ui.value.state
                val awaitingResourceStart = _ui.value.isContractV2 &&
                    state?.stepValue == BankLinkStep.BANK_START
                if (awaitingResourceStart) {
                    _ui.update { it.copy(startRefusal = error.code) }
                    if (_ui.value.institutions.isEmpty()) loadInstitutions()
                }
                else if (_ui.value.state?.stepValue == BankLinkStep.INSTITUTION) {
                    _ui.update { it.copy(presetBankFailed = true) }
                    loadInstitutions()
                }
                _ui.update { it.copy(actionError = error) }
                emit(BankLinkEventName.ERROR, mapOf("code" to eventCode(error)))
                if (error.code == "wrong_step") pollNow()
            }
        }
    }

    // Adds link_id from the state or link unless the payload already has the key, even with a null
    // value.
    private fun emit(name: BankLinkEventName, payload: Map<String, Any?>) {
        val linkId = _ui.value.state?.linkId ?: _ui.value.link?.id
        val stamped = if ("link_id" in payload) payload else payload + ("link_id" to linkId)
        onEvent(BankLinkEvent(name, stamped))
    }

    // A repeated name is skipped entirely, so its event is not emitted either.
    private fun track(
        name: BankLinkAnalyticsName,
        event: BankLinkEventName,
        payload: Map<String, Any?>,
    ) {
        if (!trackedEvents.add(name.wire)) return
        analytics.track(
            name.wire,
            BankLinkAnalytics.sanitized(mapOf(
                "mode" to (_ui.value.link?.modeValue?.wire ?: ""),
                "access" to _ui.value.effectiveAccess.wire,
                "presentation" to PRESENTATION, "step" to (_ui.value.state?.step ?: ""),
                "link_ref" to (_ui.value.linkRef ?: ""),
                "sdk_version" to SDK_VERSION,
                "locale" to (_ui.value.link?.language ?: ""),
            )),
        )
        emit(event, payload)
    }

    // Without a link there is nothing to report, so the flow ends as an exit instead.
    private fun showSuccess() {
        if (pendingResult != null) return
        val link = _ui.value.link ?: return showExit()
        val success = BankLinkSuccess(
            link.id ?: "", null, null,
            didResume, link.modeValue, _ui.value.effectiveAccess,
        )
        emit(
            BankLinkEventName.SUCCESS,
            mapOf(
                "link_id" to link.id, "connection_id" to null, "check_id" to null,
            ),
        )
        analytics.track(
            BankLinkAnalyticsName.SUCCESS.wire,
            BankLinkAnalytics.sanitized(
                mapOf("mode" to link.modeValue.wire, "access" to success.access.wire,
                    "presentation" to PRESENTATION, "step" to "done", "duration_ms" to (now() - startedAt).toInt(),
                    "link_ref" to (_ui.value.linkRef ?: "")),
            ),
        )
        // Stores a replayable result and keeps the token so a later present with it replays
        // instead of reconnecting.
        pendingResult = BankLinkResult.Success(success)
        store.saveResult(BankLinkReplay.success(success))
        presentedToken?.let(store::saveToken)
        store.clearResumeCode()
        clearHop(keepingToken = true)
    }

    // Builds the exit from the current ending and step, stores it for replay and marks the UI
    // ended.
    private fun showExit() {
        if (pendingResult != null) return
        val exit = BankLinkExit(_ui.value.ending.getExitReason(), _ui.value.state?.stepValue, didResume)
        emit(
            BankLinkEventName.EXIT,
            mapOf("reason" to exit.reason.wire, "step" to exit.step?.wire),
        )
        analytics.track(
            BankLinkAnalyticsName.EXIT.wire,
            BankLinkAnalytics.sanitized(
                mapOf("mode" to (_ui.value.link?.modeValue?.wire ?: ""), "access" to _ui.value.effectiveAccess.wire,
                    "presentation" to PRESENTATION, "step" to (exit.step?.wire ?: ""),
                    "reason" to exit.reason.wire, "link_ref" to (_ui.value.linkRef ?: "")),
            ),
        )
        pendingResult = BankLinkResult.Exit(exit)
        _ui.update { it.copy(isEnded = true) }
        val mode = _ui.value.link?.modeValue ?: BankLinkMode.CONNECT
        store.saveResult(BankLinkReplay.exit(exit, _ui.value.link?.id, mode, _ui.value.effectiveAccess))
        presentedToken?.let(store::saveToken)
        store.clearResumeCode()
        clearHop(keepingToken = true)
    }

    // Clears the stored result, token and hop before calling onResult, so a later present starts
    // fresh.
    private fun deliver(result: BankLinkResult) {
        if (resultDelivered) return
        resultDelivered = true
        pollJob?.cancel()
        store.clearResult()
        store.clearToken()
        store.clearHop()
        onResult(result)
    }

    private fun finish() {
        if (resultDelivered) return
        deliver(
            pendingResult ?: BankLinkResult.Exit(
                BankLinkExit(BankLinkExitReason.CLOSED, _ui.value.state?.stepValue, didResume),
            ),
        )
    }

    // Both current calls keep the token.
    private fun clearHop(keepingToken: Boolean) {
        store.clearHop()
        if (!keepingToken) store.clearToken()
    }

    // A stale hop is cleared, and its token too unless a stored result still needs it.
    private fun discardStaleHop() {
        val stale = store.readHop()?.let { it.isStale(now()) } == true
        if (stale) {
            store.clearHop()
            if (store.readResult() == null) store.clearToken()
        }
    }

    // Cancels work and forgets the session and its credential.
    private fun retireSession() {
        cancelSessionWork()
        session = null
        credential = ""
    }

    // Cancels every job and resets per-session guards and transient UI flags; the epoch bump is
    // what makes in-flight answers ignorable.
    private fun cancelSessionWork() {
        sessionEpoch += 1
        pollJob?.cancel()
        restoreJob?.cancel()
        searchJob?.cancel()
        institutionsJob?.cancel()
        moreJob?.cancel()
        institutionsQuery = null
        startRequestedFor = null
        didAutoStart = false
        _ui.update {
            it.copy(
                consentChecked = false, isLoadingInstitutions = false,
                isRetryingInstitutions = false, isLoadingMore = false,
                reviewConsent = null, reviewConsentFor = null, reviewConsentFailed = false,
                isBusy = false, pendingBankUrl = null,
            )
        }
    }

    companion object {
        const val PRESENTATION = "android"

        val SDK_VERSION: String = "4.16.2"

        /**
         * Codes outside this list are reported as unknown.
         */
        internal fun eventCode(error: BankLinkException): String = when (error.code) {
            "rate_limited", "sdk_outdated", "invalid_token", "session_expired", "network" -> error.code
            else -> "unknown"
        }

        internal fun isSafeLaunchUrl(url: String): Boolean =
            url.startsWith("https://", ignoreCase = true)
    }
}

/**
 * Removes every listed id, then adds back the unselectable ones; for {a, b} with listed a
 * selectable and c unselectable, the result is {b, c}.
 */
internal fun Set<String>.withListed(listed: List<LinkInstitution>?): Set<String> =
    this - (listed ?: emptyList()).mapNotNull { it.id }.toSet() +
        (listed ?: emptyList()).filterNot { it.isSelectable }.mapNotNull { it.id }

/**
 * The single screen rule for [ui]: which full-page state to show, or [BankLinkScreen.LOADING]
 * while the inputs to decide aren't in yet.
 */
internal fun screenOf(ui: BankLinkUiState): BankLinkScreen {
    // A renew link resolving to the picker is replaced here.
    val screen = connectScreenOf(ui)
    return if (screen == BankLinkScreen.PICKER && ui.link?.modeValue == BankLinkMode.RENEW) {
        // A renew link never reaches the bank picker: renewal is unavailable there.
        BankLinkScreen.RENEW_UNAVAILABLE
    } else {
        screen
    }
}

/**
 * The checks run in priority order; the first match decides.
 */
private fun connectScreenOf(ui: BankLinkUiState): BankLinkScreen {
    // Terminal page states outrank everything.
    if (ui.isNotFound) return BankLinkScreen.NOT_FOUND
    if (ui.isSessionLost) return BankLinkScreen.SESSION_LOST
    if (ui.isEnded) return BankLinkScreen.ENDED
    // A redeem that can be retried shows the ended page.
    if (ui.canRetryRedeem) return BankLinkScreen.ENDED
    // Without both the link and a state there is not enough to decide.
    val link = ui.link ?: return BankLinkScreen.LOADING
    val state = ui.state ?: return BankLinkScreen.LOADING
    val renew = link.modeValue == BankLinkMode.RENEW
    // Manage-mode links aren't handled here.
    if (link.modeValue == BankLinkMode.MANAGE) return BankLinkScreen.RENEW_UNAVAILABLE
    return when (state.statusValue) {
        LinkStatus.COMPLETED -> when {
            // Import still running: keep the progress screen.
            state.stepValue == BankLinkStep.COLLECTING ->
                if (ui.isFinishingInBackground) BankLinkScreen.FINISHING else BankLinkScreen.COLLECTING
            // The link completed but its first sync failed: the ended page.
            firstSyncFailed(state) -> BankLinkScreen.ENDED
            // Completed link, bank or renew mode: success receipt.
            else -> receiptOf(renew)
        }
        else -> when {
            // Final statuses show the ended page, whichever step it rests on.
            state.statusValue.isFinal -> BankLinkScreen.ENDED
            else -> when (state.stepValue) {
                // The entry page comes before consent until entrySeen is set.
                BankLinkStep.CONSENT ->
                    if (ui.entrySeen) BankLinkScreen.CONSENT else BankLinkScreen.ENTRY
                // A v2 session shows the entry agreement until it has been seen.
                BankLinkStep.REVIEW ->
                    if (ui.isContractV2 && !ui.entrySeen) BankLinkScreen.ENTRY
                    // Choosing another bank returns to the picker; without approval the page
                    // waits, or falls back to the picker after a failed consent.
                    else when {
                        ui.isChoosingAnotherBank -> BankLinkScreen.PICKER
                        !ui.canApprove ->
                            if (ui.reviewConsentFailed) BankLinkScreen.PICKER else BankLinkScreen.LOADING
                        else -> BankLinkScreen.REVIEW
                    }
                // A refused bank start is recoverable on the picker (pick another bank).
                BankLinkStep.BANK_START ->
                    if (ui.startRefusal != null) BankLinkScreen.PICKER else BankLinkScreen.BANK_HOP
                BankLinkStep.SEGMENT ->
                    if (ui.isContractV2 && !ui.entrySeen) BankLinkScreen.ENTRY else BankLinkScreen.SEGMENT
                BankLinkStep.INSTITUTION -> when {
                    ui.isContractV2 && !ui.entrySeen && ui.recoverableFailure == null -> BankLinkScreen.ENTRY
                    // A preset bank goes straight to the bank hop unless its fetch failed
                    // or a recoverable failure is pending.
                    link.institution != null && !ui.presetBankFailed && ui.recoverableFailure == null ->
                        BankLinkScreen.BANK_HOP
                    else -> BankLinkScreen.PICKER
                }
                BankLinkStep.UNSUPPORTED -> when {
                    ui.isChoosingAnotherBank -> BankLinkScreen.PICKER
                    // A one-time attempt under review → the attempt confirmation.
                    ui.isReviewingOneTime -> BankLinkScreen.CONFIRM_ONE_TIME
                    else -> BankLinkScreen.UNSUPPORTED
                }
                BankLinkStep.EMAIL -> BankLinkScreen.EMAIL
                BankLinkStep.EMAIL_VERIFY -> BankLinkScreen.EMAIL_CODE
                BankLinkStep.BANK_HOP ->
                    // Stay on the bank hop while the bank sheet is open or not yet checked again.
                    if (ui.isBankSheetOpen || !ui.hasCheckedAgain) BankLinkScreen.BANK_HOP
                    // The bank screen came back. Another bank: back to the picker.
                    // The original bank: the returning page.
                    else if (ui.isChoosingAnotherBank) BankLinkScreen.PICKER
                    else BankLinkScreen.RETURNING
                BankLinkStep.ACCOUNTS -> BankLinkScreen.ACCOUNTS
                BankLinkStep.CONFIRM_REUSE -> BankLinkScreen.CONFIRM_REUSE
                BankLinkStep.CONFIRM_ONE_TIME_FALLBACK -> BankLinkScreen.CONFIRM_ONE_TIME
                BankLinkStep.COLLECTING ->
                    if (ui.isFinishingInBackground) BankLinkScreen.FINISHING else BankLinkScreen.COLLECTING
                BankLinkStep.DONE ->
                    if (firstSyncFailed(state)) BankLinkScreen.ENDED else receiptOf(renew)
                BankLinkStep.ENDED -> BankLinkScreen.ENDED
                BankLinkStep.RENEW ->
                    if (renew) BankLinkScreen.RENEW_ENTRY else BankLinkScreen.RENEW_UNAVAILABLE
                BankLinkStep.RECONFIRM ->
                    if (renew) BankLinkScreen.RENEW_CONFIRM else BankLinkScreen.RENEW_UNAVAILABLE
                BankLinkStep.UNKNOWN -> BankLinkScreen.ENDED
            }
        }
    }
}

private fun receiptOf(isRenew: Boolean): BankLinkScreen =
    if (isRenew) BankLinkScreen.RENEW_SUCCESS else BankLinkScreen.SUCCESS

/**
 * True only for a completed status whose error code reports a failed first sync.
 */
internal fun firstSyncFailed(state: LinkSessionState): Boolean =
    state.statusValue == LinkStatus.COMPLETED && state.error?.code == "first_sync_failed"
