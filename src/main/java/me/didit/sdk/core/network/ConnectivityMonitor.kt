package me.didit.sdk.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.coroutines.resume
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Watches whether Didit is reachable and raises the offline notice.
 *
 * Callers only *report* what they know — a connection trouble, an answer, an OS connection
 * loss or restore — or *ask* to check or try again. The monitor owns every timer: a single
 * job ([job]) is cancelled and replaced by each new run, so runs never stack.
 *
 * @param scope The scope every run is launched on.
 * @param probe Runs one check: **null = answered**, a [Throwable] = failed. Defaults to the
 *        real [probeApiHost]. It runs under a [withTimeout] of [PROBE_TIMEOUT_MS]: a probe
 *        that never answers fails rather than hanging.
 * @param now Clock, injectable for tests.
 * @param bytesMoving True while a Didit request's bytes are progressing — a failed check
 *        then raises no notice.
 * @param events Records when the notice is shown and lifted.
 * @param onRestored Called whenever the notice is lifted.
 */
internal class ConnectivityMonitor(
    private val scope: CoroutineScope,
    private val probe: suspend () -> Throwable? = ::probeApiHost,
    private val now: () -> Long = System::currentTimeMillis,
    private val bytesMoving: () -> Boolean = ConnectionTrouble::bytesMoving,
    /**
     * Reported once when a check fails although Didit answered less than
     * [ANSWER_WINDOW_MS] ago and the OS still has a network: the failure, and how long ago
     * Didit last answered.
     */
    private val onProbeContradicted: (cause: Throwable, answeredMsAgo: Long) -> Unit =
        { failure, answeredMsAgo -> reportProbeContradicted(failure, answeredMsAgo) },
    private val events: OfflineNoticeEvents = OfflineNoticeEvents(now),
    private val onRestored: () -> Unit,
) {
    private val _isOffline = MutableStateFlow(false)

    /** True while the full-screen offline notice is up. */
    val isOffline: StateFlow<Boolean> = _isOffline.asStateFlow()

    private val _isChecking = MutableStateFlow(false)

    /** True while a check runs — the dialog spins instead of offering a button. */
    val isChecking: StateFlow<Boolean> = _isChecking.asStateFlow()

    private val _noNetwork = MutableStateFlow(false)

    /** The OS reports no network at all — airplane mode, no service. */
    val noNetwork: StateFlow<Boolean> = _noNetwork.asStateFlow()

    private var job: Job? = null
    private var hint: ConnectionHint? = null
    private var tryingAgain = false

    private var probing = false
    private var osHasNoNetwork = false
    private var contradictionReported = false
    private var lastAnswerAt: Long? = null

    /**
     * A feature call inside the flow could not reach its destination: a confirming run
     * starts, unless one is already active.
     */
    fun reportConnectionTrouble(hint: ConnectionHint) {
        scope.launch {
            // A null job and a finished job both count as inactive.
            if (job?.isActive != true) begin(immediate = false, hint = hint)
        }
    }

    /**
     * Any successful call proves Didit answers: the time is recorded and, if the notice is
     * up, the running job is cancelled, the notice lifted and a fresh run started.
     */
    fun reportAnswer() {
        scope.launch {
            lastAnswerAt = now()
            _noNetwork.value = false
            if (_isOffline.value) {
                // The old run is cancelled before lifting, so its recheck loop cannot lift a
                // second time. Its probing flag is reset here rather than waiting for the
                // cancellation to land.
                job?.cancel()
                job = null
                probing = false
                _isChecking.value = false
                lift(NoticeLiftedBy.ANSWER)
                // The notice is down now, so this run starts with the confirming checks.
                begin(immediate = false)
            }
        }
    }

    /** The OS has no network right now: flags it and reports the connection trouble. */
    fun networkLost() {
        scope.launch {
            osHasNoNetwork = true
            _noNetwork.value = true
        }
        reportConnectionTrouble(ConnectionHint.NETWORK_LOST)
    }

    /** The OS holds a network again: a check starts when there is a notice to lift. */
    fun networkAvailable() {
        scope.launch {
            osHasNoNetwork = false
            _noNetwork.value = false
            if (_isOffline.value) checkNow()
        }
    }

    /** Starts an immediate check with the foreground hint. */
    fun check() {
        scope.launch { checkNow(ConnectionHint.FOREGROUND) }
    }

    /**
     * "Try again": an immediate check. A lift it brings about while the notice is up is
     * recorded as [NoticeLiftedBy.TRY_AGAIN].
     */
    fun tryAgain() {
        scope.launch {
            // Only set while the notice is up, so a try-again from the online state is never
            // recorded as a lift.
            tryingAgain = _isOffline.value
            checkNow()
        }
    }

    /** The flow closed: cancels every timer, resets all state and records the end. */
    fun stop() {
        // Runs directly rather than through the scope. lastAnswerAt, hint and
        // contradictionReported are kept. The end is recorded whether or not the notice was up.
        job?.cancel()
        job = null
        probing = false
        _isChecking.value = false
        _isOffline.value = false
        osHasNoNetwork = false
        _noNetwork.value = false
        tryingAgain = false
        events.lifted(NoticeLiftedBy.FLOW_ENDED)
    }

    /**
     * Starts an immediate run. While a check is already in flight, only the spinner is
     * shown instead.
     */
    private fun checkNow(hint: ConnectionHint? = null) {
        // The in-flight check clears the spinner when it ends; no second run is started.
        if (probing) _isChecking.value = true else begin(immediate = true, hint = hint)
    }

    private fun begin(immediate: Boolean, hint: ConnectionHint? = null) {
        // A null hint keeps the previous one for events.shown.
        if (hint != null) this.hint = hint
        job?.cancel()
        job = scope.launch { run(immediate) }
    }

    /**
     * One run from [begin].
     *
     * While online, a failed check is confirmed by a second one after [CONFIRM_GAP_MS]. A
     * confirmed failure is held against Didit's last answer when that came less than
     * [ANSWER_WINDOW_MS] ago; otherwise it raises the notice unless a request's bytes are
     * moving. While offline (or once the notice is raised), checks repeat with a wait that
     * starts at [FIRST_RECHECK_MS] and doubles up to [MAX_RECHECK_MS] until one passes and
     * the notice is lifted.
     */
    private suspend fun run(immediate: Boolean) {
        if (!_isOffline.value) {
            if (failedCheck(showProgress = false) == null) return
            delay(CONFIRM_GAP_MS)
            val e = failedCheck(showProgress = false) ?: return
            val since = lastAnswerAt?.let { now() - it }
            val moving = bytesMoving()
            // Inside the answer window no notice is ever raised. A timeout while bytes are moving
            // is expected and goes unreported; any other failure counts as a contradiction.
            if (since != null && since < ANSWER_WINDOW_MS) {
                // The first comes from withTimeout in failedCheck, the second from OkHttp's own
                // timeouts.
                val timeout = e is TimeoutCancellationException || e is SocketTimeoutException
                if (!moving || !timeout) contradicted(e, since)
                holdWhileAnswered(since)
                return
            }
            if (moving) {
                if (SdkLogger.isEnabled) {
                    Log.i(
                        "DiditSDK",
                        "[ConnectivityMonitor] The check failed ($e) while a request's bytes are moving: no offline notice",
                    )
                }
                return
            }
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[ConnectivityMonitor] Didit is unreachable: showing the offline notice")
            }
            _isOffline.value = true
            events.shown(hint, since, e)
        } else if (immediate) {
            if (failedCheck(showProgress = true) == null) {
                lift(NoticeLiftedBy.CHECK)
                return
            }
        }
        // Also reached right after raising the notice. The waits go 2,000, 4,000, 8,000, 10,000,
        // 10,000… ms until a check passes.
        var wait = FIRST_RECHECK_MS
        delay(wait)
        while (failedCheck(showProgress = false) != null) {
            wait = min(wait * 2, MAX_RECHECK_MS)
            delay(wait)
        }
        lift(NoticeLiftedBy.CHECK)
    }

    /**
     * Waits out the rest of [ANSWER_WINDOW_MS]; if the OS still has no network by then, runs
     * again with the network-lost hint.
     */
    private suspend fun holdWhileAnswered(answeredMsAgo: Long) {
        // The caller guarantees answeredMsAgo < ANSWER_WINDOW_MS, so this is positive: answered
        // 12,000 ms ago means waiting 18,000 ms.
        delay(ANSWER_WINDOW_MS - answeredMsAgo)
        if (!osHasNoNetwork) return
        hint = ConnectionHint.NETWORK_LOST
        // This stays inside the current job, so a later begin still cancels it. With no newer
        // answer the window has passed, and this run can raise the notice.
        run(immediate = false)
    }

    /**
     * A failed check contradicted by a recent answer: logged every time, reported only the
     * first time and only while the OS has a network.
     */
    private fun contradicted(e: Throwable, answeredMsAgo: Long) {
        if (SdkLogger.isEnabled) {
            Log.w(
                "DiditSDK",
                "[ConnectivityMonitor] The check failed ($e) but Didit answered $answeredMsAgo ms ago: no offline notice",
            )
        }
        // Never reset, not even by stop, so this fires at most once per monitor.
        if (!contradictionReported && !osHasNoNetwork) {
            contradictionReported = true
            onProbeContradicted(e, answeredMsAgo)
        }
    }

    /**
     * Runs one check under [PROBE_TIMEOUT_MS].
     *
     * @param showProgress Turns the button into a spinner while the check runs.
     * @return null when Didit answered, the failure otherwise.
     */
    private suspend fun failedCheck(showProgress: Boolean): Throwable? {
        probing = true
        if (showProgress) _isChecking.value = true
        val failure = try {
            // TimeoutCancellationException is itself a CancellationException, so this catch must
            // stay ahead of the general one: a probe that runs past PROBE_TIMEOUT_MS becomes a
            // plain failure instead of cancelling the run.
            withTimeout(PROBE_TIMEOUT_MS) { probe() }
        } catch (e: TimeoutCancellationException) {
            e
        } catch (e: Throwable) {
            probing = false
            _isChecking.value = false
            throw e
        }
        if (failure == null) {
            // osHasNoNetwork is left alone; only the published flag follows the answer.
            _noNetwork.value = false
        } else {
            // A failed check ends a try-again attribution, so a later lift by the recheck loop is
            // recorded as CHECK.
            tryingAgain = false
        }
        probing = false
        _isChecking.value = false
        return failure
    }

    private fun lift(by: NoticeLiftedBy) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[ConnectivityMonitor] Didit is reachable again: lifting the offline notice")
        }
        _isOffline.value = false
        // A pending try-again overrides the reason passed in.
        events.lifted(if (tryingAgain) NoticeLiftedBy.TRY_AGAIN else by)
        tryingAgain = false
        onRestored()
    }

    companion object {
        const val FIRST_RECHECK_MS = 2_000L
        const val MAX_RECHECK_MS = 10_000L
        const val CONFIRM_GAP_MS = 1_500L

        /** Timeout of a single check. */
        const val PROBE_TIMEOUT_MS = 5_000L

        /**
         * How long after Didit's last answer a failed check is held as contradicted instead
         * of raising the notice.
         */
        const val ANSWER_WINDOW_MS = 30_000L

        /** Separate from the API client's dispatcher, so probes do not queue behind its calls. */
        private val probeDispatcher: Dispatcher by lazy { Dispatcher() }

        /**
         * The probe's client: a copy of [ApiClient.getHttpClient] with both interceptor chains
         * cleared, on its own dispatcher and without following redirects.
         */
        internal fun probeClient(): OkHttpClient {
            // newBuilder copies the interceptor lists, so clearing them leaves the shared client's
            // chains intact.
            val builder = (ApiClient.getHttpClient() ?: OkHttpClient()).newBuilder()
            builder.interceptors().clear()
            builder.networkInterceptors().clear()
            return builder
                .dispatcher(probeDispatcher)
                .followRedirects(false)
                .build()
        }

        /**
         * A GET of the API base URL that bypasses the cache: null when any response arrives,
         * the failure otherwise.
         */
        suspend fun probeApiHost(): Throwable? {
            val request = Request.Builder()
                .url(ApiConfig.baseUrl)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("User-Agent", SdkUserAgent.value)
                .build()
            val call = probeClient().newCall(request)
            return suspendCancellableCoroutine { cont ->
                cont.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        cont.resume(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Any status, including errors, means the host answered. The body is
                        // closed so the connection is released.
                        response.close()
                        cont.resume(null)
                    }
                })
            }
        }

        private fun reportProbeContradicted(cause: Throwable, answeredMsAgo: Long) {
            EventService.cameraErrorLog(
                "CONNECTIVITY_PROBE_FAILED",
                SessionEventStep.CONNECTIVITY_CHECK,
                SessionEventComponent.PRIMARY_BUTTON,
                cause.toString(),
                mapOf(
                    "probe_url" to ApiConfig.baseUrl,
                    "answered_ms_ago" to answeredMsAgo,
                ),
            )
        }
    }
}

/// Watches the default network and reports losses and regains to [monitor].
///
/// Returns a teardown that unregisters the callback. Both registering and the
/// teardown are no-ops if [ConnectivityManager] is unavailable or registration
/// failed.
internal fun watchNetwork(context: Context, monitor: ConnectivityMonitor): () -> Unit {
    // Null when the service is unavailable; registration is then skipped.
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val cb = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) { monitor.networkLost() }
        override fun onAvailable(network: Network) { monitor.networkAvailable() }
        // Capability changes count as available too, so networkAvailable() can fire many times for
        // one network.
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            monitor.networkAvailable()
        }
    }
    var registered = false
    // Any registration exception is swallowed and leaves registered false.
    runCatching {
        if (cm != null) {
            // registerDefaultNetworkCallback needs API 24; a failure leaves it unregistered.
            cm.registerDefaultNetworkCallback(cb)
            registered = true
        }
    }
    // Unregister errors are swallowed, so calling the teardown twice does not throw.
    return { if (registered) runCatching { cm?.unregisterNetworkCallback(cb) } }
}
