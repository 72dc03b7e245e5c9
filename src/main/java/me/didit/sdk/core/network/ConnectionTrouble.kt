package me.didit.sdk.core.network

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * OkHttp interceptor that emits [ConnectionHint]s when requests look like they
 * are suffering from network trouble.
 *
 * It fires only when a request fails without a deliberate user action: a
 * canceled call is excluded.
 *
 * Two hints, mirroring [ConnectionHint]:
 *
 *  * [ConnectionHint.REQUEST_FAILED] — a request threw an [IOException]
 *    (connection refused, reset, DNS, timeout), unless the call was canceled.
 *  * [ConnectionHint.REQUEST_UNANSWERED] — a request has received no response
 *    and moved no upload bytes for [slowRequestMs], and keeps firing every
 *    [slowRequestMs] until it completes.
 *
 * Watching only happens while [hints] has a subscriber when the request starts;
 * otherwise the request is passed through untouched.
 */
object ConnectionTrouble : Interceptor {

    /// 10 seconds by default. The timer restarts after each write of the request
    /// body, so a slow but progressing upload does not count as unanswered.
    @Volatile
    internal var slowRequestMs: Long = 10_000

    /**
     * Read in nanoseconds, like System.nanoTime(); bytesMoving() turns slowRequestMs into
     * nanoseconds before comparing against it.
     */
    @Volatile
    internal var bytesClock: () -> Long = { System.nanoTime() }

    /**
     * One extra slot plus DROP_OLDEST means tryEmit never fails or suspends; a slow collector sees
     * only the newest hint.
     */
    private val _hints =
        MutableSharedFlow<ConnectionHint>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val hints: SharedFlow<ConnectionHint> = _hints.asSharedFlow()

    /**
     * The answered-a-request signal. Emitted when an exchange completes with any
     * response, whether 2xx or an HTTP error: an HTTP error still proves the
     * network reached a server that answered.
     */
    private val _answers = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val answers: SharedFlow<Unit> = _answers.asSharedFlow()

    /** Any response — success or HTTP error — marks the network answered. */
    fun answered() { _answers.tryEmit(Unit) }

    /**
     * Whether any watched request has moved upload bytes within the last
     * [slowRequestMs].
     */
    fun bytesMoving(): Boolean {
        // With the default 10_000 ms the window is 10_000_000_000 ns back from now.
        val threshold = bytesClock() - TimeUnit.MILLISECONDS.toNanos(slowRequestMs)
        // Subtracting before comparing stays correct if the nanosecond clock wraps. A timer with
        // no bytes written yet (null) never counts as moving.
        return inFlight.any { timer -> timer.bytesAt?.let { it - threshold > 0 } == true }
    }

    private val timers = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The gate: a no-op (zero cost) until someone subscribed to [hints]. */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Checked once per request; a subscriber arriving mid-request does not start watching it.
        if (_hints.subscriptionCount.value == 0) return chain.proceed(request)

        val timer = SilenceTimer()
        // Registered before proceeding so bytesMoving() sees this request's uploads; the finally
        // block always removes it.
        inFlight.add(timer)
        val watchedRequest = request.body?.let {
            request.newBuilder().method(request.method, ProgressBody(it, timer)).build()
        } ?: request

        return try {
            val response = chain.proceed(watchedRequest)
            // No status check, so 4xx and 5xx responses also count as answers.
            answered()
            response
        } catch (e: IOException) {
            if (!chain.call().isCanceled()) {
                // A thrown IOException is a failed connection → the hint. A canceled
                // call is the user leaving, not a failed connection, so it doesn't
                // turn the guide on.
                _hints.tryEmit(ConnectionHint.REQUEST_FAILED)
            }
            // Rethrown so OkHttp and the caller still see the failure; the hint is only a side
            // signal.
            throw e
        } finally {
            // Runs on success, IOException and any other exception, so no timer outlives its
            // request.
            inFlight.remove(timer)
            timer.stop()
        }
    }

    /** Timers of the requests currently being watched. */
    private val inFlight = ConcurrentHashMap.newKeySet<SilenceTimer>()

    /**
     * Keeps one async timer armed at a time. Each upload write retires it and
     * re-arms the next window; while the request stays quiet, REQUEST_UNANSWERED
     * is emitted once per window until [stop].
     */
    private class SilenceTimer {
        @Volatile
        var bytesAt: Long? = null
            private set

        @Volatile
        private var stopped = false

        private val current = AtomicReference<Job>()

        // Arms the first window at request start, so requests without a body are timed too.
        init { restart() }

        fun bytesMoved() {
            bytesAt = bytesClock()
            restart()
        }

        fun restart() {
            if (stopped) return
            val next = timers.launch {
                while (true) {
                    // slowRequestMs is read on every loop, so a change takes effect from the next
                    // window.
                    delay(slowRequestMs)
                    _hints.tryEmit(ConnectionHint.REQUEST_UNANSWERED)
                }
            }
            // Swapping before cancelling keeps at most one armed Job per timer.
            current.getAndSet(next)?.cancel()
            // A request can complete while cancel/re-arm is still racing on another thread.
            // Re-check after publishing this Job so stop() cannot leave an immortal timer.
            if (stopped) next.cancel()
        }

        fun stop() {
            // Set before cancelling so a restart() racing on another thread sees it in its
            // re-check.
            stopped = true
            current.getAndSet(null)?.cancel()
        }
    }

    private class ProgressBody(private val delegate: RequestBody, private val wait: SilenceTimer) : RequestBody() {
        override fun contentType() = delegate.contentType()
        override fun contentLength() = delegate.contentLength()
        /**
         * Forwarded so OkHttp does not replay a body that can only be written once.
         */
        override fun isOneShot() = delegate.isOneShot()
        override fun isDuplex() = delegate.isDuplex()
        override fun writeTo(sink: BufferedSink) {
            // The buffer() wrapper batches small writes, so bytesMoved fires per flushed segment,
            // not per delegate write.
            val forwarding = (object : ForwardingSink(sink) {
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    // Called only after the write succeeded; a throwing write does not restart the
                    // window.
                    wait.bytesMoved()
                }
            }).buffer()
            delegate.writeTo(forwarding)
            // Without this flush the tail of the body would stay in the wrapper buffer and never
            // reach the sink.
            forwarding.flush()
        }
    }

}
