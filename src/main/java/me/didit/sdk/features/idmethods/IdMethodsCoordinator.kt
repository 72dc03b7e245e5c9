package me.didit.sdk.features.idmethods

import android.util.Log
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.consent.BiometricConsent
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.session.CountryIdMethods
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Runs the ID-method screens: which screen is showing, the ID lookup and the wallet sign-ins, and
 * polling a started wallet until it settles. [onResponse] and [onComplete] report where the session
 * goes next.
 */
internal class IdMethodsCoordinator(
    private val scope: CoroutineScope,
    internal val transport: IdMethodsTransport = IdMethodsApi,
    private val sessionToken: () -> String? = { DiditSdk.sessionToken },
    private val sleep: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) },
    private val refreshCurrentStep: suspend () -> SessionStepData? = { refreshStepUntilSuccess() },
    private val recordSessionOutcome: (SessionCurrentStep, SessionStatus) -> Unit = { step, status ->
        val session = DiditSdk.sessionStepData
        if (session != null) {
            DiditSdk.updateSessionStepData(
                session.withUpdatedCurrentStep(step).withUpdatedStatus(status)
            )
        }
    }
) {
    // Status codes compared against ApiException.statusCode, and the confirmation length in
    // milliseconds passed to sleep.
    private companion object {
        /** The lookup post was rejected because the attempts are used up. */
        const val ATTEMPTS_EXHAUSTED_STATUS = 409

        /** How long a confirmed sign-in stays on screen before the flow moves on. */
        const val CONFIRMATION_MS = 1500L

        /** The lookup status endpoint has no lookup for the session. */
        const val NO_LOOKUP_STATUS = 404

        /** The lookup status endpoint throttled the request; keep asking. */
        const val THROTTLED_STATUS = 429
    }

    /** What became of a lookup post whose answer may have been lost. */
    private sealed class LookupReconciliation {
        /**
         * The lookup status gave this answer, to be handled like a direct one.
         */
        data class Answer(val response: IdLookupResponse) : LookupReconciliation()
        /**
         * The lookup was never processed, so it can be posted again.
         */
        object NotProcessed : LookupReconciliation()
        /**
         * The status could not say, so what became of the post is unknown.
         */
        object Unresolved : LookupReconciliation()
    }

    /** An answer from the lookup status endpoint. */
    private sealed class LookupStatusAnswer {
        data class Advanced(val response: NextStepResponse) : LookupStatusAnswer()
        data class Answered(val result: IdLookupResult) : LookupStatusAnswer()
        object NoLookup : LookupStatusAnswer()
        object Refused : LookupStatusAnswer()
    }

    // LOST_POST: a post's answer was lost. HELD_MATCH: the lookup matched but the session stayed
    // on an identity step.
    private enum class UnresolvedLookup {
        LOST_POST,
        HELD_MATCH,
    }

    // region State

    private val _screen = MutableStateFlow<IdMethodScreen>(IdMethodScreen.Entry)
    val screen: StateFlow<IdMethodScreen> = _screen.asStateFlow()

    private val _lookupValues = MutableStateFlow<Map<String, String>>(emptyMap())
    val lookupValues: StateFlow<Map<String, String>> = _lookupValues.asStateFlow()

    private val _attemptsUsed = MutableStateFlow(0)
    val attemptsUsed: StateFlow<Int> = _attemptsUsed.asStateFlow()

    /** A lookup is in flight. */
    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    private val _lookupFailure = MutableStateFlow(LookupOutcome.NO_MATCH)
    val lookupFailure: StateFlow<LookupOutcome> = _lookupFailure.asStateFlow()

    /** The wallet's sign-in URL. Null until the backend returns one. */
    private val _authorizeUrl = MutableStateFlow<String?>(null)
    val authorizeUrl: StateFlow<String?> = _authorizeUrl.asStateFlow()

    /** The in-app wallet sign-in, present once one is under way. See [InAppWallet]. */
    internal val _inAppWallet = MutableStateFlow<InAppWallet?>(null)
    val inAppWallet: StateFlow<InAppWallet?> = _inAppWallet.asStateFlow()

    /** The credential request to resolve natively, once the backend returns one. */
    private val _digitalCredentialsRequest = MutableStateFlow<String?>(null)
    val digitalCredentialsRequest: StateFlow<String?> = _digitalCredentialsRequest.asStateFlow()

    /** The ConnectID banks to choose from. See [ConnectIdBanks]. */
    private val _connectIdBanks = MutableStateFlow<ConnectIdBanks>(ConnectIdBanks.Loading)
    val connectIdBanks: StateFlow<ConnectIdBanks> = _connectIdBanks.asStateFlow()

    /** Whether the ConnectID intro is still showing. */
    private val _connectIdIntro = MutableStateFlow(true)
    val connectIdIntro: StateFlow<Boolean> = _connectIdIntro.asStateFlow()

    /** Kept to prefill an in-app wallet retry. */
    private var lastPersonalCode: String = ""

    private val _configuration = MutableStateFlow(IdMethodsConfiguration())
    val configuration: StateFlow<IdMethodsConfiguration> = _configuration.asStateFlow()

    /** The provider's attempt cap reported on its answer; preferred over the session's. */
    private val _reportedMaxAttempts = MutableStateFlow<Int?>(null)
    val reportedMaxAttempts: StateFlow<Int?> = _reportedMaxAttempts.asStateFlow()

    /** Whether the backend will take another lookup. Seeds optimistically, then follows each answer. */
    private val _lookupRetryAllowed = MutableStateFlow(true)
    val lookupRetryAllowed: StateFlow<Boolean> = _lookupRetryAllowed.asStateFlow()
    private var lastLookupVerificationId: String? = null
    private var unresolvedLookup: UnresolvedLookup? = null

    /** Set while a submit is in flight. */
    private var submitInFlight = false

    /** Polls a started wallet's status. */
    private var pollJob: Job? = null

    /** The in-flight lookup post. */
    private var lookupJob: Job? = null

    /** The in-app wallet's action loop. */
    private var actionJob: Job? = null

    /** A wallet action request is in flight; a second tap must not send another. */
    internal var actionInFlight = false

    /** The confirmation or completion under way; cancelled on [stop]. */
    private var completionJob: Job? = null

    /** Continues a verified step only after the positive confirmation is dismissed. */
    private var verifiedContinuation: (() -> Unit)? = null

    /** The id the wallet sign-in was started under. */
    private var walletVerificationId: String? = null

    /** The wallet-start request. It must not outlive the attempt that asked for it. */
    private var walletStartJob: Job? = null

    /** Bumped whenever a wallet attempt ends, so answers to an older attempt are dropped. */
    private var walletStartGeneration = 0

    // endregion

    // region Entry

    /** Applies the step's configuration. Lookup and wallet state reset only when the country changes. */
    fun start(
        entry: CountryIdMethods,
        countryCode: String,
        documentTypes: List<DocumentType>,
        canChangeCountry: Boolean = false
    ) {
        // This must be read before the configuration is replaced, because countryCode reads from
        // it.
        val changed = this.countryCode != countryCode
        _configuration.value = IdMethodsConfiguration(
            entry = entry,
            countryCode = countryCode,
            documentTypes = documentTypes,
            canChangeCountry = canChangeCountry,
        )
        // The same country keeps the typed values, the attempt count and any running wallet
        // sign-in.
        if (!changed) {
            return
        }

        resetWallet()
        cancelLookup()
        _lookupValues.value = emptyMap()
        _reportedMaxAttempts.value = null
        // The attempt count is kept across country changes, so a new country's retry allowance
        // starts from the attempts already used.
        _lookupRetryAllowed.value = IdMethodsModel.canRetryLookup(
            entry,
            _attemptsUsed.value
        )
        open(
            IdMethodsModel.initialScreen(groups(), canChangeCountry) ?: IdMethodScreen.Entry
        )
    }

    /** Opens the first screen; a wallet launch starts its sign-in straight away. */
    private fun open(initial: IdMethodScreen) {
        when (initial) {
            is IdMethodScreen.WalletLaunch -> startWalletSignIn(initial.providerId)
            else -> _screen.value = initial
        }
    }

    // endregion

    // region Read-through

    private val returnUrl: String get() = "${ApiConfig.webUrl}/sdk-result"

    private val entry get() = _configuration.value.entry
    private val countryCode: String get() = _configuration.value.countryCode
    private val documentTypes get() = _configuration.value.documentTypes

    fun groups() = _configuration.value.groups()

    fun documentGroups() = _configuration.value.documentGroups()

    /** What the lookup screen must render. */
    fun lookupFields() = _configuration.value.lookupFields()

    fun lookupConsent() = _configuration.value.lookupConsent()

    fun maxAttempts() = _configuration.value.maxAttempts(_reportedMaxAttempts.value)

    fun canFallBackToDocument(method: IdVerificationMethod): Boolean =
        _configuration.value.canFallBackToDocument(method)

    fun isWalletPicker() = _configuration.value.isWalletPicker

    fun provider(providerId: String) = _configuration.value.provider(providerId)

    fun hasAlternativeMethod(
        current: IdVerificationMethod,
        currentProviderId: String? = null
    ): Boolean {
        return _configuration.value.hasAlternativeMethod(
            current = current,
            currentProviderId = currentProviderId,
        )
    }

    // endregion

    // region Navigation

    fun goToEntry() {
        resetWallet()
        _screen.value = IdMethodScreen.Entry
    }

    fun goToDocuments() {
        resetWallet()
        val only = documentTypes.singleOrNull()
        // A single document type skips the chooser.
        if (only != null) onDocumentSelected?.invoke(only) else _screen.value = IdMethodScreen.DocumentChooser
    }

    /** A method was tapped. Coming-soon wallets do nothing. */
    fun select(option: MethodOption) {
        when (option) {
            is MethodOption.Document -> onDocumentSelected?.invoke(option.documentType)
            is MethodOption.IdLookup -> _screen.value = IdMethodScreen.LookupForm
            is MethodOption.Wallet -> if (!option.provider.isComingSoon) startWalletSignIn(option.provider.id)
        }
    }

    // endregion

    // region ID lookup

    fun backToLookupForm() {
        _screen.value = IdMethodScreen.LookupForm
    }

    /** A retry only exists while the backend will take one. */
    fun retryLookup() {
        // No retry is offered once the backend will take no further lookup.
        if (!_lookupRetryAllowed.value) return
        _screen.value = IdMethodScreen.LookupForm
    }

    fun updateLookupValue(key: String, value: String) {
        // A new map is built, so the StateFlow sees a changed value and emits it.
        _lookupValues.value = _lookupValues.value + (key to value)
    }

    fun continueFromForm() {
        if (!entry.idLookup.needsSelfie) {
            submitLookup(null)
        } else {
            // A selfie needs the biometric consent first while it is still pending.
            _screen.value = if (BiometricConsent.isPending) {
                IdMethodScreen.LookupBiometricConsent
            } else {
                IdMethodScreen.LookupSelfieIntro
            }
        }
    }

    fun consentGiven() {
        _screen.value = IdMethodScreen.LookupSelfieIntro
    }

    /** They ended the session instead of consenting. */
    fun consentEnded(response: NextStepResponse) {
        onResponse?.invoke(response)
    }

    fun continueToSelfieCapture() {
        _screen.value = IdMethodScreen.LookupSelfie
    }

    /** Posts the lookup, first reconciling an earlier post whose answer was lost. */
    fun submitLookup(selfie: String?) {
        // A second tap while a post is in flight must not send a second attempt.
        if (submitInFlight) return

        val token = sessionToken()
        if (token.isNullOrEmpty()) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[IdMethodsCoordinator] Cannot submit lookup without a session token")
            }
            // With no token, nothing is posted and no attempt is counted.
            failLookup(LookupOutcome.PROVIDER_ERROR)
            return
        }

        submitInFlight = true
        _isSubmitting.value = true
        lookupJob = scope.launch {
            // An earlier post whose answer was lost, or a held match, is checked against the
            // lookup status first. A second post is sent only when the status shows nothing was
            // processed, so one attempt is never spent twice.
            val firstReconciliation = if (unresolvedLookup != null) {
                reconcileLookup(token)
            } else {
                LookupReconciliation.NotProcessed
            }
            val reconciliation = if (firstReconciliation is LookupReconciliation.NotProcessed) {
                postLookup(token, selfie)
            } else {
                firstReconciliation
            }

            when (reconciliation) {
                is LookupReconciliation.Answer -> {
                    unresolvedLookup = null
                    handleLookupResponse(reconciliation.response)
                }
                LookupReconciliation.NotProcessed -> {
                    unresolvedLookup = null
                    failLookup(LookupOutcome.PROVIDER_ERROR)
                }
                LookupReconciliation.Unresolved -> {
                    // A held match stays held when reconciling cannot settle it. Marking it
                    // LOST_POST here would lose the match.
                    if (unresolvedLookup == UnresolvedLookup.HELD_MATCH) {
                        holdMatchedLookup()
                    } else {
                        // LOST_POST makes the next submit reconcile before posting again.
                        unresolvedLookup = UnresolvedLookup.LOST_POST
                        failLookup(LookupOutcome.PROVIDER_ERROR)
                    }
                }
            }
            // These run only if the job finishes. A cancelled job is cleared by cancelLookup
            // instead.
            lookupJob = null
            submitInFlight = false
            _isSubmitting.value = false
        }
    }

    /** Posts the answers; a pending answer or a failed post is reconciled with the lookup status. */
    private suspend fun postLookup(sessionToken: String, selfie: String?): LookupReconciliation =
        transport.submitLookup(sessionToken, countryCode, _lookupValues.value, selfie).fold(
            onSuccess = {
                if (it is IdLookupResponse.Pending) reconcileLookup(sessionToken)
                else LookupReconciliation.Answer(it)
            },
            onFailure = { recoverLookup(sessionToken, it) },
        )

    /**
     * Reached only after the lookup post failed. A failure the session can recover from, or a
     * rejection as exhausted, may mean the post was processed, so those reconcile; anything else
     * never reached the lookup.
     */
    private suspend fun recoverLookup(
        sessionToken: String,
        error: Throwable
    ): LookupReconciliation {
        val recovery = StepRecovery.classify(error)
        val status = (error as? ApiException)?.statusCode
        // A recoverable session failure or a 409 may come back after the backend already processed
        // the post, so only these are reconciled. Any other failure is treated as never having
        // reached the lookup.
        val returnedAfterProcessing = recovery == StepRecovery.PostFailureOutcome.RECOVER_SESSION ||
            status == ATTEMPTS_EXHAUSTED_STATUS

        if (!returnedAfterProcessing) {
            if (SdkLogger.isEnabled) {
                Log.d("DiditSDK", "[IdMethodsCoordinator] Lookup never processed ($recovery): ${error.message}")
            }
            return LookupReconciliation.NotProcessed
        }

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[IdMethodsCoordinator] Lookup answer lost, reconciling: ${error.message}")
        }
        // Passing the 409 along makes a replayed answer under the last verification id count as
        // this post's answer instead of a replay.
        return reconcileLookup(sessionToken, answeredExhausted = status == ATTEMPTS_EXHAUSTED_STATUS)
    }

    /**
     * Asks the lookup status until it answers. A replayed answer under the last seen verification
     * id that did not complete was not this post's, so it reads as never processed, unless the post
     * was rejected as exhausted.
     */
    private suspend fun reconcileLookup(
        sessionToken: String,
        answeredExhausted: Boolean = false
    ): LookupReconciliation {
        // The block returns null to keep asking. A null result, like a refusal, leaves the post
        // unresolved.
        val rejected = StepRecovery.untilAnswered("id_lookup", sleep) {
            transport.lookupStatus(sessionToken).fold(
                onSuccess = {
                    when (it) {
                        is IdLookupResponse.StepAdvanced -> LookupStatusAnswer.Advanced(it.response)
                        is IdLookupResponse.Attempt -> LookupStatusAnswer.Answered(it.result)
                        is IdLookupResponse.Pending -> null // not final: keep watching
                    }
                },
                onFailure = { error ->
                    val status = (error as? ApiException)?.statusCode
                    when {
                        status == NO_LOOKUP_STATUS -> LookupStatusAnswer.NoLookup
                        // A 429, a 5xx or a failure with no status code (for which `!in 400..499`
                        // also holds) returns null and keeps the status being asked. Any other 4xx
                        // is a refusal and ends reconciling.
                        status == THROTTLED_STATUS || status !in 400..499 -> null
                        else -> LookupStatusAnswer.Refused
                    }
                },
            )
        }

        return when (rejected) {
            LookupStatusAnswer.NoLookup -> LookupReconciliation.NotProcessed
            is LookupStatusAnswer.Advanced -> {
                LookupReconciliation.Answer(IdLookupResponse.StepAdvanced(rejected.response))
            }
            is LookupStatusAnswer.Answered -> {
                // A replayed failure is told apart from this post's answer by its verification id.
                // For example, if the last handled answer carried id "v1" and the status endpoint
                // returns "v1" with a next action other than COMPLETE, that is the earlier
                // attempt's answer, so the lookup is posted again. After a 409 (attempts
                // exhausted), the replay is taken as the answer, because no new post would be
                // accepted.
                val safeFailureReplay = !answeredExhausted &&
                    rejected.result.verificationId != null &&
                    rejected.result.verificationId == lastLookupVerificationId &&
                    rejected.result.nextAction != LookupNextAction.COMPLETE
                if (safeFailureReplay) {
                    LookupReconciliation.NotProcessed
                } else {
                    LookupReconciliation.Answer(IdLookupResponse.Attempt(rejected.result))
                }
            }
            LookupStatusAnswer.Refused, null -> LookupReconciliation.Unresolved
        }
    }

    private suspend fun handleLookupResponse(response: IdLookupResponse) {
        when (response) {
            is IdLookupResponse.StepAdvanced -> onResponse?.invoke(response.response)
            is IdLookupResponse.Attempt -> handleLookupResult(response.result)
            // Reconciliation settles pending answers, so one arriving here is a provider error.
            is IdLookupResponse.Pending -> failLookup(LookupOutcome.PROVIDER_ERROR)
        }
    }

    private suspend fun handleLookupResult(result: IdLookupResult) {
        // An answer without a verification id keeps the previous one for replay checks.
        result.verificationId?.let { lastLookupVerificationId = it }
        // Prefer the provider's own count; without it, count this attempt locally.
        val used = result.attemptsUsed ?: (_attemptsUsed.value + 1)
        _attemptsUsed.value = used
        result.maxAttempts?.let { _reportedMaxAttempts.value = it }
        _lookupRetryAllowed.value = IdMethodsModel.canRetryAfterAnswer(
            entry = entry,
            documentTypes = documentTypes,
            outcome = result.outcome,
            nextAction = result.nextAction,
            attemptsUsed = used,
            reportedMaxAttempts = _reportedMaxAttempts.value,
        )

        // Any outcome other than PROVIDER_ERROR is shown as NO_MATCH.
        _lookupFailure.value = if (result.outcome == LookupOutcome.PROVIDER_ERROR) {
            LookupOutcome.PROVIDER_ERROR
        } else {
            LookupOutcome.NO_MATCH
        }
        when (val destination = IdMethodsModel.screenAfterLookup(
            entry = entry,
            documentTypes = documentTypes,
            nextAction = result.nextAction,
            attemptsUsed = used,
            reportedMaxAttempts = _reportedMaxAttempts.value,
            outcome = result.outcome,
        )) {
            is IdMethodDestination.Complete -> completeLookup(result)
            is IdMethodDestination.Screen -> _screen.value = destination.screen
        }
    }

    /**
     * Finishes a completed lookup: hands over the next step, settles a decline, or finishes with the
     * session's current step unless it still stands on an identity step.
     */
    private suspend fun completeLookup(result: IdLookupResult) {
        // A next step returned with the result takes precedence over a decline or a session
        // re-read.
        result.nextStep?.let {
            onResponse?.invoke(it)
            return
        }

        if (result.nextAction == LookupNextAction.DECLINE) {
            completeFromSession(result.nextStepName, declined = true)
            return
        }

        // No next step came back: ask the session where it stands.
        val currentStep = refreshCurrentStep()?.currentStep
            ?: result.nextStepName?.let(SessionCurrentStep::from)
        // OCR or OCR_BACK means the session has not left the identity step, so the match is held
        // rather than completed. A null step is held too.
        if (currentStep != null && !isIdStep(currentStep)) {
            onComplete?.invoke(currentStep)
        } else {
            holdMatchedLookup()
        }
    }

    /**
     * The lookup matched but the session still stands on an identity step: the match is held and
     * the holder is offered a retry.
     */
    private fun holdMatchedLookup() {
        if (SdkLogger.isEnabled) {
            Log.w(
                "DiditSDK",
                "[IdMethodsCoordinator] Lookup matched but the workflow has not advanced; holding the match"
            )
        }
        // HELD_MATCH makes the next submit ask the lookup status again instead of posting a new
        // attempt.
        unresolvedLookup = UnresolvedLookup.HELD_MATCH
        _lookupFailure.value = LookupOutcome.PROVIDER_ERROR
        // Retry is forced on whatever the attempt counts say, so the holder can ask again whether
        // the matched lookup has moved the session.
        _lookupRetryAllowed.value = true
        _screen.value = IdMethodScreen.LookupFailed
    }

    private fun isIdStep(step: SessionCurrentStep): Boolean =
        step == SessionCurrentStep.OCR || step == SessionCurrentStep.OCR_BACK

    private fun cancelLookup() {
        lookupJob?.cancel()
        lookupJob = null
        submitInFlight = false
        _isSubmitting.value = false
    }

    private fun failLookup(outcome: LookupOutcome) {
        _lookupFailure.value = outcome
        _lookupRetryAllowed.value = IdMethodsModel.canRetryLookup(
            entry = entry,
            attemptsUsed = _attemptsUsed.value,
            reportedMaxAttempts = _reportedMaxAttempts.value,
        )
        _screen.value = IdMethodsModel.screenAfterLookupFailure(
            entry = entry,
            documentTypes = documentTypes,
            attemptsUsed = _attemptsUsed.value,
            reportedMaxAttempts = _reportedMaxAttempts.value,
        )
    }

    // endregion

    // region Digital wallet

    /** Starts a wallet sign-in, or asks for the bank first when the provider is ConnectID. */
    fun startWalletSignIn(providerId: String) {
        resetWallet()
        _screen.value = IdMethodScreen.WalletLaunch(providerId)
        // Only the provider id "connectid" asks for a bank before starting.
        if (providerId == "connectid") {
            _connectIdIntro.value = true
            loadConnectIdBanks()
        } else {
            requestWalletStart(providerId, null)
        }
    }

    fun continueToConnectIdBanks() {
        _connectIdIntro.value = false
    }

    /** Restarts the ConnectID sign-in straight at the bank picker, skipping the intro. */
    fun chooseAnotherConnectIdBank() {
        startWalletSignIn("connectid")
        // Must follow startWalletSignIn, which sets the intro back to true.
        _connectIdIntro.value = false
    }

    fun loadConnectIdBanks() {
        _connectIdBanks.value = ConnectIdBanks.Loading
        // Only the wallet attempt that asked for the banks may publish them.
        val generation = walletStartGeneration
        walletStartJob = scope.launch {
            val provider = provider("connectid")
            val banks = transport.connectIdBanks(
                participantsUri = provider.participantsUri,
                claims = ConnectIdDirectory.bankClaims(provider),
            )
            // The generation is checked before clearing walletStartJob, so a stale job never
            // clears the reference held by a newer attempt.
            if (generation != walletStartGeneration) return@launch
            walletStartJob = null
            _connectIdBanks.value = banks.fold(
                onSuccess = { ConnectIdBanks.Ready(it) },
                onFailure = { ConnectIdBanks.Failed },
            )
        }
    }

    fun chooseConnectIdBank(bankId: String) {
        val banks = _connectIdBanks.value as? ConnectIdBanks.Ready ?: return
        // Once a bank is chosen, further taps are ignored until the sign-in is reset.
        if (banks.chosen != null) return
        _connectIdBanks.value = banks.copy(chosen = bankId)
        requestWalletStart("connectid", bankId)
    }

    private fun requestWalletStart(providerId: String, authorisationServerId: String?) {
        val token = sessionToken()
        if (token.isNullOrEmpty()) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[IdMethodsCoordinator] Cannot start a wallet sign-in without a session token")
            }
            failWallet(providerId)
            return
        }

        val generation = walletStartGeneration
        walletStartJob = scope.launch {
            val started = transport.startWallet(
                sessionToken = token,
                walletId = providerId,
                country = countryCode,
                device = WalletDevice.SAME_DEVICE,
                returnUrl = returnUrl,
                authorisationServerId = authorisationServerId,
            )
            // A sign-in reset or restarted while this request ran drops the answer, so it cannot
            // repopulate a newer attempt's URL or verification id.
            if (generation != walletStartGeneration) return@launch
            walletStartJob = null
            started.fold(
                onSuccess = {
                    walletVerificationId = it.walletVerificationId
                    _authorizeUrl.value = it.authorizeUrl
                    _digitalCredentialsRequest.value = it.digitalCredentialsRequest
                    if (it.inApp) adoptInAppWallet(it.verificationCode)
                    // A native credential request waits for the holder's answer instead of polling.
                    if (it.digitalCredentialsRequest == null) startPolling()
                },
                onFailure = {
                    failWallet(providerId)
                },
            )
        }
    }

    private fun cancelWalletStart() {
        // The generation is bumped before cancelling. An answer that still arrives for the
        // cancelled request then fails its generation check and is dropped.
        walletStartGeneration += 1
        walletStartJob?.cancel()
        walletStartJob = null
    }

    /** The holder was handed over to their wallet: wait for it and poll. */
    fun didOpenWallet(providerId: String) {
        _screen.value = IdMethodScreen.WalletWaiting(providerId)
        startPolling()
    }

    private fun failWallet(providerId: String) {
        stopPolling()
        _screen.value = IdMethodsModel.screenAfterWalletStartFailure(providerId)
    }

    /** Polls the started wallet every two seconds until its status settles. One poll at a time. */
    private fun startPolling() {
        // With no verification id or token, no poll starts and nothing is reported. Only one poll
        // runs at a time.
        val id = walletVerificationId ?: return
        val token = sessionToken() ?: return
        if (pollJob?.isActive == true) return

        pollJob = scope.launch {
            while (isActive) {
                transport.walletStatus(token, id).fold(
                    onSuccess = { if (handleWalletStatus(it)) return@launch },
                    onFailure = {
                        if (SdkLogger.isEnabled) {
                            Log.d("DiditSDK", "[IdMethodsCoordinator] Wallet status poll failed: ${it.message}")
                        }
                    },
                )
                // A failed poll is only logged and retried on the next tick.
                delay(2_000)
            }
        }
    }

    /** Returns true when the wallet poll should stop. */
    private fun handleWalletStatus(status: WalletStatusResult): Boolean = when (status) {
        is WalletStatusResult.StepAdvanced -> {
            // The session moved on, so polling can stop.
            stopPolling()
            confirmThen(activeWalletProviderId(), status.identity) {
                onResponse?.invoke(status.response)
            }
            true
        }
        is WalletStatusResult.Status -> when (status.outcome) {
            // Still waiting; an in-app wallet may have a code by now.
            WalletOutcome.PENDING -> {
                if (status.inApp) adoptInAppWallet(status.verificationCode)
                false
            }
            else -> {
                // A status without a provider id falls back to the provider of the wallet screen
                // showing.
                val effectiveProviderId = status.provider.id.ifEmpty { activeWalletProviderId() }
                when (
                    val destination = IdMethodsModel.screenAfterWallet(
                        entry = entry,
                        documentTypes = documentTypes,
                        nextAction = status.nextAction,
                        providerId = effectiveProviderId,
                        outcome = status.outcome,
                        failureReason = status.failureReason,
                    )
                ) {
                    is IdMethodDestination.Complete -> {
                        // This runs inside the poll job, so the reference is only dropped rather
                        // than cancelled. Returning true ends the loop normally.
                        pollJob = null
                        stopActions()
                        val declined = status.nextAction == WalletNextAction.DECLINE
                        val complete = {
                            completionJob = scope.launch {
                                completeFromSession(status.currentStep, declined)
                            }
                        }
                        // Only a verified sign-in shows its confirmation first.
                        if (declined || status.outcome != WalletOutcome.VERIFIED) {
                            complete()
                        } else {
                            confirmThen(effectiveProviderId, status.identity, complete)
                        }
                        true
                    }
                    is IdMethodDestination.Screen -> {
                        // A WalletWaiting destination means the status is not final yet: keep
                        // polling and leave the screen alone.
                        if (destination.screen is IdMethodScreen.WalletWaiting) {
                            false
                        } else {
                            stopPolling()
                            _screen.value = destination.screen
                            true
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes with the refreshed session's current step. A decline the refreshed session does not
     * show as final is recorded locally as a declined, finished session.
     */
    internal suspend fun completeFromSession(currentStep: String?, declined: Boolean) {
        val step = refreshCurrentStep()
        val currentSessionStatus = step?.status
        if (declined) {
            // If the refresh failed or the session is not yet final, the decline is written
            // locally, so the session reads as declined and finished.
            if (currentSessionStatus == null || !currentSessionStatus.isFinal) {
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "[IdMethodsCoordinator] Declined session could not be re-read; recording the decline")
                }
                recordSessionOutcome(SessionCurrentStep.FINISHED, SessionStatus.DECLINED)
                onComplete?.invoke(SessionCurrentStep.FINISHED)
                return
            }
        }
        // The refreshed step comes first, then the step name from the answer, then UNKNOWN.
        // onComplete is always invoked.
        onComplete?.invoke(
            step?.currentStep
                ?: currentStep?.let(SessionCurrentStep::from)
                ?: SessionCurrentStep.UNKNOWN
        )
    }

    /** Handles the answer to a native credential request made from the wallet launch screen. */
    fun onDigitalCredentialResult(result: DigitalCredentialResult) {
        // Only a result arriving while the launch screen shows, for a started verification with a
        // pending credential request, is acted on. Late results are dropped.
        val launch = _screen.value as? IdMethodScreen.WalletLaunch ?: return
        val providerId = launch.providerId ?: return
        if (walletVerificationId == null || _digitalCredentialsRequest.value == null) return

        when (result) {
            is DigitalCredentialResult.Credential -> submitDigitalCredential(
                providerId = providerId,
                credentialJson = result.credentialJson,
            )
            is DigitalCredentialResult.Cancelled ->
                endDigitalCredentials(providerId, WalletFailure.CANCELLED)
            is DigitalCredentialResult.NoCredential ->
                endDigitalCredentials(providerId, WalletFailure.FAILED)
            // No outcome yet: the sign-in is left as it is.
            is DigitalCredentialResult.Interrupted -> Unit
        }
    }

    /** Posts the captured credential to the wallet action endpoint; the answer decides the next screen. */
    private fun submitDigitalCredential(providerId: String, credentialJson: String) {
        val id = walletVerificationId ?: return
        val token = sessionToken()
        // Only a JSON object can be sent on.
        val credential = runCatching { JsonParser.parseString(credentialJson).asJsonObject }.getOrNull()
        if (token.isNullOrEmpty() || credential == null) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[IdMethodsCoordinator] Cannot submit the credential: no session token or unreadable answer")
            }
            endDigitalCredentials(providerId, WalletFailure.FAILED)
            return
        }

        _screen.value = IdMethodScreen.WalletWaiting(providerId)
        // A sign-in reset while the credential is posted drops the answer.
        val generation = walletStartGeneration
        scope.launch {
            transport.walletAction(
                sessionToken = token,
                walletVerificationId = id,
                action = WalletAction.SUBMIT,
                credentialResponse = credential,
            ).fold(
                onSuccess = {
                    if (generation != walletStartGeneration) return@launch
                    when (it) {
                        is WalletActionResult.StepAdvanced -> confirmThen(providerId) {
                            onResponse?.invoke(it.response)
                        }
                        // The outcome still has to be polled.
                        is WalletActionResult.Answer -> startPolling()
                    }
                },
                onFailure = {
                    if (generation != walletStartGeneration) return@launch
                    // A client error would answer the same way again; anything else returns to launch.
                    val notStarted = (it as? ApiException)?.statusCode in 400..499
                    if (notStarted) {
                        _screen.value = IdMethodScreen.WalletFailed(providerId, WalletFailure.FAILED)
                    } else {
                        _screen.value = IdMethodScreen.WalletLaunch(providerId)
                    }
                },
            )
        }
    }

    /** Cancels the wallet verification on the backend, when one was started, and shows the failure. */
    private fun endDigitalCredentials(providerId: String, failure: WalletFailure) {
        val id = walletVerificationId
        val token = sessionToken()
        // The cancel is sent without waiting, and its answer is ignored. The failure screen shows
        // whether or not it is sent.
        if (id != null && !token.isNullOrEmpty()) {
            scope.launch {
                transport.walletAction(
                    sessionToken = token,
                    walletVerificationId = id,
                    action = WalletAction.CANCEL,
                )
            }
        }
        _screen.value = IdMethodScreen.WalletFailed(providerId, failure)
    }

    /**
     * Adopts the in-app wallet sign-in and keeps the first verification code it gets. Once a code
     * is known, the action loop runs.
     */
    private fun adoptInAppWallet(verificationCode: String?) {
        // A new in-app wallet is prefilled with the last personal code the holder typed.
        val wallet = _inAppWallet.value ?: InAppWallet(personalCode = lastPersonalCode)
        // Only the first verification code is kept. Later codes never replace it.
        _inAppWallet.value = if (wallet.verificationCode == null && verificationCode != null) {
            wallet.copy(verificationCode = verificationCode)
        } else {
            wallet
        }
        if (_inAppWallet.value?.verificationCode != null) startActions()
    }

    fun submitInAppWallet(personalCode: String, phoneNumber: String?) {
        val wallet = _inAppWallet.value ?: return
        val id = walletVerificationId ?: return
        // A known verification code means the sign-in already started, so another START is not
        // sent.
        if (actionInFlight || wallet.isCancelling || wallet.verificationCode != null) return

        val token = sessionToken()
        if (token == null) {
            _inAppWallet.value = wallet.copy(failed = true)
            return
        }
        actionInFlight = true
        lastPersonalCode = personalCode
        _inAppWallet.value = wallet.copy(
            isSubmitting = true,
            failed = false,
            personalCode = personalCode,
        )

        val generation = walletStartGeneration
        scope.launch {
            transport.walletAction(
                sessionToken = token,
                walletVerificationId = id,
                action = WalletAction.START,
                personalCode = personalCode,
                phoneNumber = phoneNumber,
            ).fold(
                onSuccess = { action ->
                    actionInFlight = false
                    if (generation != walletStartGeneration) return@launch
                    val current = _inAppWallet.value ?: return@launch
                    handleWalletAction(action, current.copy(isSubmitting = false))
                },
                onFailure = {
                    actionInFlight = false
                    if (generation != walletStartGeneration) return@launch
                    val current = _inAppWallet.value ?: return@launch
                    // A client error answers the same way on every attempt, so the sign-in ends here.
                    if ((it as? ApiException)?.statusCode in 400..499) {
                        stopPolling()
                        _screen.value = IdMethodScreen.WalletFailed(
                            activeWalletProviderId(),
                            WalletFailure.NOT_STARTED,
                        )
                    } else {
                        // Transport and server failures can be retried.
                        _inAppWallet.value = current.copy(isSubmitting = false, failed = true)
                    }
                },
            )
        }
    }

    /** Cancels the in-app wallet sign-in: marks it cancelling and runs the action loop at once. */
    fun cancelInAppWallet() {
        val wallet = _inAppWallet.value ?: return
        // A cancel while the START request is in flight is ignored.
        if (wallet.isCancelling || wallet.isSubmitting) return

        _inAppWallet.value = wallet.copy(isCancelling = true)
        // An action loop with no request in flight can be restarted right away.
        if (!actionInFlight) {
            actionJob?.cancel()
            actionJob = null
        }
        startActions(immediately = true)
    }

    /** Keeps a single action loop running for the in-app wallet sign-in. */
    private fun startActions(immediately: Boolean = false) {
        val id = walletVerificationId ?: return
        val token = sessionToken() ?: return
        if (actionJob?.isActive == true) return

        actionJob = scope.launch {
            // The first CONTINUE waits two seconds. A cancel goes out at once.
            if (!immediately) delay(2_000)
            while (isActive) {
                val current = _inAppWallet.value ?: return@launch
                val action = if (current.isCancelling) WalletAction.CANCEL else WalletAction.CONTINUE
                actionInFlight = true
                val result = transport.walletAction(
                    sessionToken = token,
                    walletVerificationId = id,
                    action = action,
                )
                actionInFlight = false
                // Re-read after the request, so a cancel requested meanwhile is kept.
                val latest = _inAppWallet.value ?: return@launch
                // A failed action is ignored, and the loop tries again after the delay.
                result.onSuccess { if (handleWalletAction(it, latest)) return@launch }
                // A cancellation is sent once; the status poll reports where it left the sign-in.
                if (action == WalletAction.CANCEL) return@launch
                delay(2_000)
            }
        }
    }

    /** Applies one action's answer to the holder's state. Returns whether the wallet flow is finished. */
    internal fun handleWalletAction(result: WalletActionResult, current: InAppWallet): Boolean {
        return when (result) {
            is WalletActionResult.StepAdvanced -> {
                // The session moved on, so polling has nothing left to watch for.
                _inAppWallet.value = current.copy(isFinished = true)
                pollJob?.cancel()
                pollJob = null
                confirmThen(activeWalletProviderId()) {
                    onResponse?.invoke(result.response)
                }
                true
            }
            is WalletActionResult.Answer -> {
                val next = current.copy(
                    verificationCode = result.verificationCode ?: current.verificationCode,
                    isFinished = result.completed,
                    failed = false,
                )
                _inAppWallet.value = next
                if (result.completed) return true
                // A code may have arrived that no action loop was running for.
                if (_inAppWallet.value?.verificationCode != null) startActions()
                false
            }
        }
    }

    /**
     * Runs [complete] once the sign-in is confirmed: ConnectID waits on the verified screen until the
     * holder continues, other confirming wallets show the confirmation first.
     */
    private fun confirmThen(
        providerId: String,
        identity: VerifiedIdentity? = null,
        complete: () -> Unit,
    ) {
        // ConnectID waits on the verified screen until continueFromVerified runs the continuation.
        // stop() and resetWallet drop it.
        if (providerId == "connectid") {
            verifiedContinuation = complete
            _screen.value = IdMethodScreen.WalletVerified(providerId, identity)
            return
        }
        // Wallets without a confirmation continue at once.
        if (!confirmsSignIn(providerId)) {
            complete()
            return
        }
        // For example, with CONFIRMATION_MS at 1500, the confirmed screen shows for 1.5 s before
        // [complete] runs. stop() cancels it in between.
        completionJob = scope.launch {
            showConfirmation(providerId)
            complete()
        }
    }

    fun continueFromVerified() {
        val continuation = verifiedContinuation ?: return
        // Cleared before running, so a second tap continues nothing.
        verifiedContinuation = null
        continuation()
    }

    /** Shows the confirmation for a moment. */
    private suspend fun showConfirmation(providerId: String) {
        if (!confirmsSignIn(providerId)) return
        _screen.value = IdMethodScreen.WalletConfirmed(providerId)
        sleep(CONFIRMATION_MS)
    }

    private fun confirmsSignIn(providerId: String): Boolean =
        providerId != "connectid" && (UaePass.isWallet(providerId) || _inAppWallet.value != null)

    private fun stopActions() {
        actionJob?.cancel()
        actionJob = null
        // Cleared so a request cancelled mid-flight does not block the next submit or cancel.
        actionInFlight = false
    }

    private fun resetWallet() {
        stopPolling()
        cancelWalletStart()
        walletVerificationId = null
        _authorizeUrl.value = null
        _digitalCredentialsRequest.value = null
        _inAppWallet.value = null
        verifiedContinuation = null
        // Banks go back to Loading, so the chosen bank is forgotten.
        _connectIdBanks.value = ConnectIdBanks.Loading
    }

    // An empty id comes back when no wallet screen is showing.
    private fun activeWalletProviderId(): String = when (val screen = _screen.value) {
        is IdMethodScreen.WalletLaunch -> screen.providerId
        is IdMethodScreen.WalletWaiting -> screen.providerId
        is IdMethodScreen.WalletFailed -> screen.providerId
        is IdMethodScreen.WalletConfirmed -> screen.providerId
        is IdMethodScreen.WalletVerified -> screen.providerId
        else -> ""
    }

    // Only the running work is cancelled. The screen and typed values stay as they are.
    fun stop() {
        stopPolling()
        cancelWalletStart()
        cancelLookup()
        completionJob?.cancel()
        completionJob = null
        verifiedContinuation = null
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
        stopActions()
    }

    // endregion

    // region Bridge callbacks

    /** A NextStepResponse for the session to continue from. */
    var onResponse: ((NextStepResponse) -> Unit)? = null

    /** The DocumentType the holder chose. */
    var onDocumentSelected: ((DocumentType) -> Unit)? = null

    /** A SessionCurrentStep to finish with once the method reports back. */
    var onComplete: ((SessionCurrentStep) -> Unit)? = null

    // endregion
}
