package me.didit.sdk.features.location

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.VerificationApi
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Drives the geolocation step: presents the [GeolocationStep] contract through a
 * [start]/[share]/[retry]/[skip] lifecycle, acquires the fix on-device ([device]), submits it
 * against the step's challenge nonce and maps the answer to the next screen.
 *
 * - An advanced answer hands the next step to the host via [onResponse].
 * - A retryable answer maps its outcome to a recovery screen.
 * - A step that is no longer geolocation is reported through [onComplete].
 * - IP-only steps submit `not_requested` immediately, without intro or permission prompt.
 */
internal class LocationCoordinator(
    private val scope: CoroutineScope,
    private val device: LocationDevice,
    private val submitAttempt: suspend (Map<String, Any?>) -> Result<GeolocationSubmitResult> = Companion::submitToBackend,
    private val readStep: suspend (Boolean) -> SessionStepData? = Companion::readCurrentStep,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** The screen to return to after a failed action. Default = Intro. */
    private var returnTo: LocationScreen = LocationScreen.Intro()

    /** The permission outcome of the last submission, reused by the skip path. */
    private var lastPermission: String? = null

    /** When the user agreed to share the location (epoch ms); sent as consent in the submit body. */
    private var consentAtMillis: Long? = null

    /** The current geolocation contract, once resolved. */
    private var step: GeolocationStep? = null

    /** The next step held while the Verified screen is shown. */
    private var verifiedNext: NextStepResponse? = null

    /** The challenge is consumed only when a submission is actually sent. Once spent, the next
     *  submission reads a fresh step instead of replaying the spent nonce. */
    private var challengeSpent = false

    private val _screen = MutableStateFlow<LocationScreen>(LocationScreen.Intro())
    val screen: StateFlow<LocationScreen> = _screen.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _error = MutableStateFlow<LocationError?>(null)
    val error: StateFlow<LocationError?> = _error.asStateFlow()

    // Terminal handoffs to the host.
    var onResponse: ((NextStepResponse) -> Unit)? = null
    var onComplete: ((SessionCurrentStep) -> Unit)? = null
    var onUnsupported: (() -> Unit)? = null

    private var job: Job? = null

    private val imperial: Boolean
        get() = step?.isImperial == true

    /** Adopts [step]: IP-only steps submit not_requested right away, others show the intro.
     *  A null step is read from the session first. */
    fun start(step: GeolocationStep?) {
        this.step = step
        when {
            step == null -> {
                _screen.value = LocationScreen.Loading
                launchAction { load() }
            }
            step.isIpOnly -> launchAction { submit(PERMISSION_NOT_REQUESTED, null, skipped = false) }
            else -> _screen.value = intro()
        }
    }

    /** Share location: record the consent time, then request permission, acquire the fix, and submit. */
    fun share() {
        // Once set, consent is sent with every later body, including skip and retry submissions.
        consentAtMillis = clock()
        retry()
    }

    /** Re-runs the flow, loading the step first if none is known. */
    fun retry() {
        launchAction {
            if (step == null) load() else attempt()
        }
    }

    /** Skip: submits a skipped answer with the last permission outcome and no position. */
    fun skip() {
        // Before any submission, a skip reports not_requested.
        launchAction { submit(lastPermission ?: PERMISSION_NOT_REQUESTED, null, skipped = true) }
    }

    /** Hands the next step held on the Verified screen to the host. */
    fun continueAfterVerified() {
        // The pending step is cleared before the handoff, so repeated taps hand it over only once.
        val pending = verifiedNext ?: return
        verifiedNext = null
        onResponse?.invoke(pending)
    }

    /** Re-evaluates whether Settings are needed when the app returns to an access-off screen. */
    fun onResume() {
        // Only an access-off screen is refreshed, because the user may have changed permission or
        // services in Settings while the app was away.
        val off = _screen.value as? LocationScreen.AccessOff ?: return
        _screen.value = off.copy(openSettings = settingsNeeded(off.servicesOff))
    }

    /** Runs [block] unless an action is already running. The current screen (or the intro, while
     *  locating) is remembered as the screen to return to on failure. */
    private fun launchAction(block: suspend () -> Unit) {
        // A second action started while one is still running is dropped, so double taps cannot
        // send two submissions. A Locating screen is never stored as the return target, because a
        // failed action would otherwise leave the user on a spinner that never updates, so the
        // intro is used instead.
        if (job?.isActive == true) return
        returnTo = when (val current = _screen.value) {
            is LocationScreen.Locating -> intro()
            else -> current
        }
        job = scope.launch {
            // The error is cleared at the start of each action. Busy is reset in finally, so it
            // clears even when the block fails or is cancelled.
            _busy.value = true
            _error.value = null
            try {
                block()
            } finally {
                _busy.value = false
            }
        }
    }

    /** Start with no contract: read it, then present the intro or submit (IP-only). */
    private suspend fun load() {
        val next = refreshStep(recover = false) ?: return
        if (next.isIpOnly) submit(PERMISSION_NOT_REQUESTED, position = null, skipped = false)
        else _screen.value = intro()
    }

    // Skipping is offered only when a step is known and allows it.
    private fun intro() = LocationScreen.Intro(canSkip = step?.allowSkip == true)

    /** The main flow: permission → services → acquire → submit. */
    private suspend fun attempt() {
        val startStep = currentStep() ?: return
        if (startStep.isIpOnly) return submit(PERMISSION_NOT_REQUESTED, null, false)

        var grant = device.grant()
        // With no grant and the permission not declared, no prompt can be shown, so unavailable is
        // submitted without asking.
        if (grant == LocationGrant.NONE && !device.permissionDeclared()) {
            return submit(PERMISSION_UNAVAILABLE, null, false)
        }

        // An approximate grant is re-prompted only when the step requires precise location. If the
        // user keeps approximate, the flow continues with it, since only NONE stops here.
        if (grant == LocationGrant.NONE ||
            (grant == LocationGrant.APPROXIMATE && startStep.requiresPrecise)
        ) {
            val requestResult = device.requestPermission()
            // The grant is read again rather than taken from requestResult, which is used only to
            // tell a dismissal from a denial.
            grant = device.grant()
            if (grant == LocationGrant.NONE) {
                // An empty result means the prompt was dismissed without an answer.
                return submit(
                    if (requestResult.isEmpty()) PERMISSION_DISMISSED
                    else PERMISSION_DENIED,
                    null,
                    false,
                )
            }
        }

        val permission = grant.permission
        // Location services are checked before the provider, so disabled services report
        // restricted rather than unavailable.
        if (!device.servicesEnabled()) return submit(PERMISSION_RESTRICTED, null, false)
        if (permission == null || !device.hasProvider(grant)) {
            return submit(PERMISSION_UNAVAILABLE, null, false)
        }

        // The accuracy stays null until the device reports its first reading.
        _screen.value = LocationScreen.Locating(null, startStep.isImperial)
        val fix = device.collect(startStep.timeoutMs, startStep.radiusM) { accuracy ->
            _screen.value = LocationScreen.Locating(accuracy, startStep.isImperial)
        }
        // A missing fix is still submitted, with a null position and the timeout outcome.
        submit(if (fix == null) PERMISSION_TIMEOUT else permission, fix, false)
    }

    /** The current step if its challenge is still unspent; otherwise a freshly read step that
     *  carries a nonce. */
    private suspend fun currentStep(): GeolocationStep? {
        val current = step
        // The held step is reused only while its nonce is present and unspent.
        if (current != null && !challengeSpent && current.nonce != null) return current
        val refreshed = refreshStep(recover = false) ?: return null
        if (refreshed.nonce != null) return refreshed
        // Without a challenge nothing can be submitted; report it as a server error.
        _screen.value = returnTo
        // This error carries no message because no server message exists for a missing challenge.
        _error.value = LocationError.Server()
        return null
    }

    /** Reads the current step. Returns null when the read failed, the session moved past geolocation
     *  or the step is unsupported; returns the fresh step otherwise. */
    private suspend fun refreshStep(recover: Boolean): GeolocationStep? {
        val data = readStep(recover) ?: run {
            _screen.value = returnTo
            _error.value = LocationError.Connection
            return null
        }
        return applyFreshStep(data)
    }

    private fun applyFreshStep(data: SessionStepData): GeolocationStep? {
        // When the session has moved past geolocation, the host takes over. Screen and error are
        // left untouched.
        if (data.currentStep != SessionCurrentStep.GEOLOCATION) {
            onComplete?.invoke(data.currentStep)
            return null
        }
        val next = data.geolocation
        if (next == null) {
            // Clearing the step makes a later retry load the step again instead of attempting with
            // a stale contract.
            step = null
            onUnsupported?.invoke()
            return null
        }
        // A freshly read step carries a new challenge, so it is unspent again.
        challengeSpent = false
        return next.also { step = it }
    }

    private suspend fun submit(
        permission: String,
        position: LocationFix?,
        skipped: Boolean,
        retryStale: Boolean = false,
    ) {
        val challengeStep = currentStep() ?: return
        val nonce = challengeStep.nonce ?: return
        // The IP-only path shows no intro, so a spinner is shown while the answer is sent. A skip
        // keeps its current screen.
        if (permission == PERMISSION_NOT_REQUESTED && !skipped) _screen.value = LocationScreen.Locating(null, challengeStep.isImperial)
        lastPermission = permission

        // Marked spent before the request is sent, so even a failed or expired submission is never
        // replayed with this nonce. The next call to currentStep reads a fresh step.
        challengeSpent = true
        val body = submitBody(nonce, permission, position, skipped)
        // A 404 reports the step as unsupported; an expired challenge is resubmitted once;
        // any other failure goes through recovery.
        submitAttempt(body)
            .onSuccess { result ->
                when (result) {
                    is GeolocationSubmitResult.Advanced -> onResponse?.invoke(result.next)
                    is GeolocationSubmitResult.Attempt -> handleAttempt(result)
                }
            }
            .onFailure { error ->
                when {
                    error is ApiException && error.statusCode == 404 -> onUnsupported?.invoke()
                    // The resubmit passes retryStale = true, so a second expiry falls through to
                    // recoverFrom instead of looping. Because the challenge is already spent, the
                    // resubmit reads a fresh nonce.
                    error is ApiException &&
                        error.errorCode == "geolocation_challenge_expired" &&
                        !retryStale -> submit(permission, position, skipped, retryStale = true)
                    else -> recoverFrom(error)
                }
            }
    }

    private suspend fun handleAttempt(result: GeolocationSubmitResult.Attempt) {
        val answer = result.answer
        if (answer.retryable == true) {
            // The attempt number defaults to 1 and the total adds the remaining attempts. For
            // example, attempt 2 with 1 left gives n = 3, shown as 2 of 3.
            val i = answer.attempt ?: 1
            val n = i + (answer.attemptsLeft ?: 0)
            val skippable = answer.canSkip == true
            // The step may have been cleared by an unsupported read, so the radius then comes from
            // a default-constructed GeolocationStep.
            val radius = (step ?: GeolocationStep()).radiusM
            _screen.value = when (answer.outcome) {
                "denied" -> LocationScreen.AccessOff(false, settingsNeeded(false), skippable)
                "restricted" -> LocationScreen.AccessOff(true, settingsNeeded(true), skippable)
                "outside_geofence", "in_blocked_area" ->
                    LocationScreen.OutsideArea(answer.place, answer.availableAreas ?: emptyList(), skippable, step?.supportUri)
                "low_accuracy", "stale", "approximate", "accuracy_undetermined" ->
                    LocationScreen.LowAccuracy(answer.accuracyM, radius, imperial, i, n, false, skippable)
                "timeout", "unavailable" -> LocationScreen.LowAccuracy(null, radius, imperial, i, n, true, skippable)
                "anonymizer_detected" -> LocationScreen.Vpn(skippable)
                else -> intro()
            }
            return
        }
        val next = result.next
        if (next != null) {
            // A verified reading shows the Verified screen first; the next step is handed over
            // in continueAfterVerified.
            if (answer.outcome == OUTCOME_VERIFIED) {
                verifiedNext = next
                _screen.value = LocationScreen.Verified(answer.place, answer.accuracyM, imperial, clock())
            } else onResponse?.invoke(next)
        } else {
            // No next step in the answer: re-read the current step.
            if (refreshStep(recover = true) != null) _screen.value = returnTo
        }
    }

    // An access-off screen for disabled services needs Settings while services stay off. A denied
    // permission needs Settings only when the system prompt is blocked.
    private fun settingsNeeded(servicesOff: Boolean): Boolean =
        if (servicesOff) !device.servicesEnabled() else device.promptBlocked()

    private suspend fun recoverFrom(error: Throwable) {
        val recovery = StepRecovery.classify(error)
        // After a connection failure the step is not re-read, since that read would likely fail
        // too. A recover-session outcome uses the read that retries until it succeeds.
        val refreshed = if (recovery == StepRecovery.PostFailureOutcome.CONNECTION_FAILED) {
            null
        } else {
            readStep(recovery == StepRecovery.PostFailureOutcome.RECOVER_SESSION)
        }

        // A completed resume owns its own transition; the location screen must not appear first.
        if (refreshed != null && applyFreshStep(refreshed) == null) return

        _screen.value = returnTo
        // Any error that is not an ApiException, such as the missing token or context from
        // submitToBackend, is shown as a connection error.
        _error.value = if (
            recovery == StepRecovery.PostFailureOutcome.CONNECTION_FAILED ||
            error !is ApiException
        ) {
            LocationError.Connection
        } else {
            LocationError.Server(error.message)
        }
    }

    /** The geolocation answer body. [nonce] is the step's challenge. */
    internal fun submitBody(
        nonce: String,
        permission: String,
        position: LocationFix?,
        skipped: Boolean,
    ): Map<String, Any?> {
        val body = mutableMapOf<String, Any?>(
            "nonce" to nonce,
            "permission" to permission,
            "position" to position?.let { positionOf(it) },
            "platform" to PLATFORM,
            "sdk_version" to "4.16.2",
            "os_version" to Build.VERSION.RELEASE,
        )
        position?.let {
            body["source"] = it.source
            // The flags entry is sent only when mock status is known.
            it.isMock?.let { mock -> body["flags"] = mapOf("is_mock" to mock) }
        }
        consentAtMillis?.let { consentAt ->
            body["consent"] = mapOf(
                "version" to CONSENT_VERSION,
                "locale" to DiditSdk.languageCode,
                "accepted_at" to iso8601(consentAt),
            )
        }
        if (skipped) body["skipped"] = true
        return body
    }

    private fun positionOf(fix: LocationFix): Map<String, Any?> = buildMap {
        put("latitude", fix.latitude)
        put("longitude", fix.longitude)
        // The confidence label is sent only together with an accuracy value.
        fix.accuracyM?.let {
            put("accuracy_m", it.toDouble())
            put("accuracy_confidence", "p68")
        }
        put("measured_at", iso8601(fix.timeMillis))
        fix.elapsedRealtimeMs?.let { put("elapsed_realtime_ms", it) }
        fix.altitudeM?.let { put("altitude_m", it) }
        fix.speedMps?.let { put("speed_mps", it.toDouble()) }
        fix.headingDeg?.let { put("heading_deg", it.toDouble()) }
    }

    companion object {
        const val PERMISSION_NOT_REQUESTED = "not_requested"
        const val PERMISSION_DENIED = "denied"
        const val PERMISSION_DISMISSED = "dismissed"
        const val PERMISSION_RESTRICTED = "restricted"
        const val PERMISSION_UNAVAILABLE = "unavailable"
        const val PERMISSION_TIMEOUT = "timeout"
        const val OUTCOME_VERIFIED = "verified"
        const val CONSENT_VERSION = "1"
        const val PLATFORM = "android"

        /** UTC timestamp with millisecond precision, e.g. `2024-01-01T00:00:00.000Z`. */
        private fun iso8601(epochMillis: Long): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(epochMillis))

        private suspend fun submitToBackend(body: Map<String, Any?>): Result<GeolocationSubmitResult> {
            // Missing setup is returned as a failure rather than thrown, so it takes the same
            // recovery path as a failed request.
            val token = ApiClient.sessionToken
                ?: return Result.failure(IllegalStateException("No session token"))
            val appContext = DiditSdk.applicationContext
                ?: return Result.failure(IllegalStateException("SDK not initialized"))
            // The network call runs on the IO dispatcher, so the caller's scope is never blocked.
            return withContext(Dispatchers.IO) {
                VerificationApi.geolocationSubmit(
                    token,
                    body,
                    DeviceIdentifier.getDeviceId(appContext),
                )
            }
        }

        private suspend fun readCurrentStep(recover: Boolean): SessionStepData? {
            // A recovering read retries until it succeeds; otherwise the step is fetched once.
            return if (recover) {
                StepRecovery.refreshCurrentStepUntilSuccess("geolocation_submit")
            } else {
                StepRecovery.fetchCurrentStep("geolocation_new_challenge")
            }
        }
    }
}
