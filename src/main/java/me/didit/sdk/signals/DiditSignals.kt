/*
 * Queues business events in memory and posts them as JSON batches, one request per group of events
 * that share a token and URL. submitEvent validates and serializes an event, gives it a priority,
 * and enqueues it under a shared lock. It then either launches a flush when a full batch is
 * waiting or arms a single timer. Flushes run on a coroutine scope, one at a time behind a mutex,
 * and keep taking batches until one is not fully handled. Each batch outcome removes handled
 * events, resets or raises a failure counter that drives exponential backoff, and reports errors
 * to the configured callback. initialize must run before submitEvent or startAutocapture, and
 * autocapture calls are forwarded to the main thread.
 */
package me.didit.sdk.signals

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlin.math.pow

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import me.didit.sdk.core.network.DeviceFingerprintTransport

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Buffers business events and sends them to Didit in batches. */
object DiditSignals {
    const val DEFAULT_BASE_URL = "https://verification.didit.me"
    private const val BATCH_PATH = "/v1/events/batch/"
    private const val MAX_BATCH_EVENTS = 500
    /**
     * enqueue never picks a priority 2 event for dropping when the queue is full; low-value
     * actions get 0 and all others get 1.
     */
    private const val PRIORITY_NEVER_DROPPED = 2
    /**
     * Kept as a Double so it can be compared with the pow result in scheduleWaiting before
     * converting to milliseconds.
     */
    private const val MAX_RETRY_DELAY_MS = 60_000.0

    /**
     * Matched against "category.actionType": the first alternative is a prefix match on the
     * category, and the second needs the whole action to match.
     */
    private val NEVER_DROPPED = Regex(
        "^(security|payment|dispute|responsible_gambling)\\.|" +
            "^gameplay\\.(bet_placed|bet_settled|p2p_settlement)\$",
    )
    /**
     * Whole-action matches that get priority 0, so these events are evicted first when the queue
     * is full.
     */
    private val LOW_VALUE = Regex(
        "^session\\.(page_view|sdk_heartbeat|sdk_loaded|device_seen|bot_signal_observed)\$|" +
            "^bonus\\.promotion_viewed\$|^affiliate\\.referral_clicked\$",
    )

    private val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()
    /**
     * Redirects are not followed, so send sees a 3xx status and treats it as a retryable failure.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Created on first use, which only happens when onMain is called off the main thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun initialize(context: Context) {
        // Keeps the application context where one exists, so the singleton does not hold an
        // Activity.
        val appContext = context.applicationContext ?: context
        synchronized(lock) {
            // Only the first call takes effect, so callbacks are never registered twice.
            if (this.context != null) return
            this.context = appContext
        }
        (appContext as? Application)?.let { application ->
            val lifecycle = AutocaptureLifecycle(autocapture)
            autocaptureLifecycle = lifecycle
            application.registerActivityLifecycleCallbacks(lifecycle)
        }
        // Send waiting events once the app's UI is hidden.
        appContext.registerComponentCallbacks(object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                // UI_HIDDEN and the higher background levels trigger a send; lower levels,
                // reported while the app runs, are ignored.
                if (level < ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) return
                onMain { autocapture.wentToBackground() }
                sendWaiting()
            }

            override fun onConfigurationChanged(newConfig: Configuration) = Unit
            @Deprecated("Deprecated in Java")
            override fun onLowMemory() = Unit
        })
    }

    /**
     * A null field keeps its current value, so single settings can be changed one call at a time.
     * Example: batchSize 0 becomes 1 and 900 becomes 500, and a negative interval becomes 0, which
     * makes the timer fire without waiting.
     */
    fun configure(configuration: DiditEventsConfiguration) {
        synchronized(lock) {
            val current = settings
            settings = Settings(
                baseUrl = (configuration.baseUrl ?: current.baseUrl).trimEnd('/'),
                batchSize = (configuration.batchSize ?: current.batchSize).coerceIn(1, MAX_BATCH_EVENTS),
                flushIntervalMs = (configuration.flushIntervalMs ?: current.flushIntervalMs).coerceAtLeast(0),
                maxQueueSize = (configuration.maxQueueSize ?: current.maxQueueSize).coerceAtLeast(1),
                onError = configuration.onError ?: current.onError,
            )
        }
    }

    fun submitEvent(monitoringToken: String, event: DiditEvent, baseUrl: String? = null): String {
        // The token is sent as the X-Monitoring-Token header, so it must be non-blank and only
        // contain printable ASCII from 0x20 to 0x7e.
        if (monitoringToken.isBlank() || !monitoringToken.all { it.code in 0x20..0x7e }) {
            throw DiditEventException(
                type = DiditEventErrorType.INVALID_TOKEN,
                message = "monitoringToken is required.",
            )
        }
        if (event.actionType.isBlank()) {
            throw DiditEventException(
                type = DiditEventErrorType.VALIDATION,
                message = "event.actionType is required.",
            )
        }

        // A blank caller id counts as absent and gets a random UUID; the returned id is the one
        // used in results and errors.
        val eventId = event.eventId?.ifBlank { null } ?: UUID.randomUUID().toString()
        val wireJson: String
        try {
            // Serializing before taking the lock means a validation failure throws without
            // touching the queue.
            wireJson = event.toWireJson(eventId)
        } catch (error: IllegalArgumentException) {
            throw DiditEventException(
                type = DiditEventErrorType.VALIDATION,
                message = "payload, customValues and business must hold JSON values only.",
            ).apply { initCause(error) }
        }

        // Example: category wire value "gameplay" with actionType "bet_placed" gives priority 2,
        // while "gameplay.other" gives 1.
        val action = "${event.category.wireValue}.${event.actionType}"
        val priority = when {
            NEVER_DROPPED.containsMatchIn(action) -> PRIORITY_NEVER_DROPPED
            LOW_VALUE.containsMatchIn(action) -> 0
            else -> 1
        }

        var dropped: QueuedEvent?
        synchronized(lock) {
            if (context == null) {
                throw IllegalStateException(
                    "DiditSignals is not initialized. Call DiditSdk.initialize() or " +
                        "DiditSignals.initialize() first.",
                )
            }
            // A per-call base URL overrides the configured one and is checked here, so a bad URL
            // throws to the caller instead of failing later in send.
            val base = (baseUrl?.trimEnd('/')) ?: settings.baseUrl
            val url = "$base$BATCH_PATH"
            if (url.toHttpUrlOrNull() == null) {
                throw IllegalArgumentException("The events base URL is not an http(s) URL.")
            }
            dropped = enqueue(QueuedEvent(eventId, wireJson, monitoringToken, url, priority))
            // An immediate flush starts only when none is running and no backoff is active.
            // Example: with batchSize 25, the 25th waiting event launches a flush, and the 24th
            // only arms the timer.
            if (flushing == 0 && failures == 0 && waiting().size >= settings.batchSize) {
                launchFlush()
            } else {
                scheduleWaiting()
            }
        }

        // Reported after the lock is released, because report runs caller code.
        dropped?.let {
            report(
                DiditEventException(
                    type = DiditEventErrorType.DROPPED,
                    message = "The event queue is full, so the event was dropped before it was sent.",
                    eventIds = listOf(it.id),
                ),
            )
        }
        return eventId
    }

    /**
     * Raising the counter before runFlush keeps scheduleWaiting from arming a timer while this
     * call waits for the mutex; runFlush's finally lowers it again.
     */
    suspend fun flush(): DiditEventFlushResult {
        synchronized(lock) { flushing += 1 }
        return runFlush()
    }

    @JvmOverloads
    fun startAutocapture(options: DiditAutocaptureOptions, activity: Activity? = null) {
        synchronized(lock) {
            if (context == null) {
                throw IllegalStateException(
                    "DiditSignals is not initialized. Call DiditSdk.initialize() or " +
                        "DiditSignals.initialize() first.",
                )
            }
        }
        onMain {
            // Prefers the activity that the lifecycle callbacks saw resumed; the argument is used
            // only when none is known and it is still alive.
            var front = autocaptureLifecycle?.resumedActivity()
            if (front == null && activity != null && !activity.isFinishing &&
                !activity.isDestroyed
            ) {
                front = activity
                autocaptureLifecycle?.inFront(activity)
            }
            front?.let { observeTouches(it, autocapture) }
            // The screen name comes from the front activity's class, or is null when no activity
            // is known.
            autocapture.start(options, front?.let { screenNameOf(it::class.java) })
        }
    }

    /**
     * Calls made off the main thread are posted and return before the engine sees them.
     */
    fun stopAutocapture() = onMain { autocapture.stop() }

    fun track(
        category: DiditEventCategory,
        actionType: String,
        payload: Map<String, Any?>? = null,
    ) = onMain { autocapture.track(category, actionType, payload) }

    fun trackScreen(name: String) = onMain { autocapture.screenAppeared(name) }

    // The autocapture engine is only driven from the main thread.
    private val autocapture = AutocaptureEngine(
        SystemClock::elapsedRealtime,
        submit = { token, event, baseUrl -> submitEvent(token, event, baseUrl) },
    )

    @Volatile
    private var autocaptureLifecycle: AutocaptureLifecycle? = null

    /**
     * Runs the block inline on the main thread and posts it otherwise, so the engine is only
     * touched from one thread.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() === Looper.getMainLooper()) block()
        else mainHandler.post(block)
    }

    private class QueuedEvent(
        val id: String,
        val json: String,
        val token: String,
        val url: String,
        val priority: Int,
    ) {
        /**
         * Marks events in an in-flight batch: waiting() and nextBatch skip them, and enqueue never
         * evicts them. send's finally clears the mark.
         */
        var sending: Boolean = false
    }

    /**
     * Guards every mutable field below; sendMutex separately keeps drains from overlapping.
     */
    private val lock = Any()
    private var context: Context? = null
    private var settings = Settings()
    private val queue = mutableListOf<QueuedEvent>()
    /**
     * Counts consecutive batches not fully handled; while it is non-zero, scheduleWaiting backs
     * off and submitEvent launches no immediate flush.
     */
    private var failures = 0
    // Number of flushes running or about to run; no timer is scheduled while any are.
    private var flushing = 0
    /**
     * Replaced only by resetForTesting, together with the scope built on it.
     */
    private var dispatcher: CoroutineDispatcher = Dispatchers.IO
    private var scope = CoroutineScope(SupervisorJob() + dispatcher)
    private var timer: Job? = null
    private val sendMutex = Mutex()

    /**
     * Launches a flush only when some event is not already in flight.
     */
    internal fun sendWaiting() {
        synchronized(lock) {
            if (waiting().isNotEmpty()) launchFlush()
        }
    }

    /**
     * Caller must hold the lock; this increment is paired with the decrement in runFlush's
     * finally.
     */
    private fun launchFlush() {
        flushing += 1
        scope.launch { runFlush() }
    }

    private suspend fun runFlush(): DiditEventFlushResult =
        try {
            // Flush callers on any dispatcher still send on the scope's dispatcher, and the mutex
            // queues concurrent flushes so no batch is drained twice at once.
            withContext(dispatcher) {
                sendMutex.withLock { drain() }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it reaches the caller; any other exception yields an
            // empty result whose pending count is the current queue size.
            throw error
        } catch (_: Exception) {
            val remaining = synchronized(lock) { queue.size }
            DiditEventFlushResult(0, 0, 0, remaining, emptyList())
        } finally {
            // Every flush ends here, so when the last running flush finishes, a timer is armed for
            // any events still waiting.
            synchronized(lock) {
                flushing -= 1
                scheduleWaiting()
            }
        }

    private fun waiting(): List<QueuedEvent> = queue.filter { !it.sending }

    /**
     * Caller must hold the lock; there is at most one timer and none while a flush runs. Example:
     * interval 5000 gives 10000 ms after one failure, 40000 after three, and 80000 capped to 60000
     * after four; interval 0 with two failures gives 1000·4 = 4000.
     */
    private fun scheduleWaiting() {
        if (flushing > 0) return
        if (waiting().isEmpty()) return
        if (timer != null) return
        val delayMs = if (failures > 0) {
            minOf(
                maxOf(1000L, settings.flushIntervalMs) * 2.0.pow(failures),
                MAX_RETRY_DELAY_MS,
            ).toLong()
        } else {
            settings.flushIntervalMs
        }
        // The timer clears itself and counts as a running flush before sending, so the next timer
        // can only be armed when this flush ends.
        timer = scope.launch {
            delay(delayMs)
            synchronized(lock) {
                timer = null
                flushing += 1
            }
            runFlush()
        }
    }

    /**
     * Caller must hold the lock. When the queue is full, the oldest lowest-priority waiting event
     * is evicted if the new entry ranks at least as high; otherwise the new entry is dropped. If
     * the candidate has priority 2, nothing is dropped and the queue grows past maxQueueSize.
     */
    private fun enqueue(entry: QueuedEvent): QueuedEvent? {
        var dropped: QueuedEvent? = null
        if (queue.size >= settings.maxQueueSize) {
            val lowest = waiting().minByOrNull { it.priority }
            dropped = if (lowest != null && entry.priority >= lowest.priority) lowest else entry
            if (dropped.priority == PRIORITY_NEVER_DROPPED) dropped = null
        }
        // Returns the dropped event, or null when every event was kept.
        if (dropped != null && dropped !== entry) queue.remove(dropped)
        if (dropped !== entry) queue.add(entry)
        return dropped
    }

    /**
     * Caller must hold the lock. Walks the queue in order and takes up to batchSize waiting events
     * that match the first one's token and URL. Non-matching events stay for later batches, and
     * the chosen events are marked before the lock is released.
     */
    private fun nextBatch(): List<QueuedEvent> {
        val batch = mutableListOf<QueuedEvent>()
        for (event in queue) {
            if (batch.size == settings.batchSize) break
            if (event.sending) continue
            if (batch.isEmpty() || (event.token == batch[0].token && event.url == batch[0].url)) {
                batch.add(event)
            }
        }
        batch.forEach { it.sending = true }
        return batch
    }

    private fun drain(): DiditEventFlushResult {
        val appContext: Context?
        synchronized(lock) {
            // The pending timer is cancelled because this drain sends whatever it was waiting for.
            timer?.cancel()
            timer = null
            appContext = context
        }
        // Computed outside the lock.
        val deviceFingerprintJson = appContext?.let {
            // A fingerprint failure is not fatal; batches are then sent without it.
            runCatching { DeviceFingerprintTransport.payloadJson(it) }.getOrNull()
        }

        val results = mutableListOf<DiditEventResult>()
        var batch: List<QueuedEvent>
        // Keeps taking batches while each one is fully handled; the first partial or failed batch
        // stops the loop and leaves the rest to the backoff timer.
        do {
            batch = synchronized(lock) { nextBatch() }
        } while (batch.isNotEmpty() && send(batch, results, appContext, deviceFingerprintJson))

        // Counts cover only this drain's results, but pendingCount is the whole queue, including
        // events submitted meanwhile.
        synchronized(lock) {
            return DiditEventFlushResult(
                acceptedCount = results.count { it.outcome == DiditEventOutcome.ACCEPTED },
                replayedCount = results.count { it.outcome == DiditEventOutcome.REPLAYED },
                rejectedCount = results.count { it.outcome == DiditEventOutcome.REJECTED },
                pendingCount = queue.size,
                results = results,
            )
        }
    }

    private fun send(
        batch: List<QueuedEvent>,
        results: MutableList<DiditEventResult>,
        appContext: Context?,
        deviceFingerprintJson: String?,
    ): Boolean {
        val handled = mutableSetOf<QueuedEvent>()
        val errors = mutableListOf<DiditEventException>()
        var fullySent = false
        try {
            // Event JSON is spliced in verbatim, for example
            // {"events":[e1,e2],"fingerprint_v2":{…}}, with the fingerprint key left out when it
            // is null.
            var body = batch.joinToString(
                separator = ",",
                prefix = """{"events":[""",
                postfix = "]",
            ) { it.json }
            body += if (deviceFingerprintJson != null) {
                ""","fingerprint_v2":$deviceFingerprintJson"""
            } else {
                ""
            }
            body += "}"

            val requestBuilder = Request.Builder()
                .url(batch[0].url)
                .post(body.toRequestBody(jsonMediaType))
                .header("X-Monitoring-Token", batch[0].token)
            DeviceFingerprintTransport.addHeaders(requestBuilder, appContext)
            val request = requestBuilder.build()

            client.newCall(request).execute().use { response ->
                val status = response.code
                val payload = parseObject(response.body?.string())
                // Timeouts, rate limits, server errors, redirects and non-object bodies count as
                // transient: nothing is handled, so the batch stays queued and failures goes up.
                if (status == 408 || status == 429 || status >= 500 || status in 300..399 ||
                    payload == null
                ) {
                    return false
                }

                if (response.isSuccessful) {
                    val resultsJson = payload.get("results")
                    // A success without a results array is treated as transient too.
                    if (resultsJson == null || !resultsJson.isJsonArray) return false
                    val list = resultsJson.asJsonArray
                    // Each event is matched to the result object carrying its batch index. A
                    // missing, duplicated or unknown result leaves the event queued for retry and
                    // makes the batch count as not fully sent.
                    batch.forEachIndexed { index, event ->
                        val summary =
                            list.singleOrNull { it.isJsonObject && it.asJsonObject.int_("index") == index }
                                ?: return@forEachIndexed
                        val obj = summary.asJsonObject
                        when (obj.string("outcome")) {
                            "rejected" -> {
                                // A rejection without an errors object is not counted as handled,
                                // so the event stays queued.
                                val errorsJson = obj.get("errors") ?: return@forEachIndexed
                                if (!errorsJson.isJsonObject) return@forEachIndexed
                                val error = DiditEventException(
                                    type = DiditEventErrorType.VALIDATION,
                                    message = "Didit rejected the event; see errors for the details.",
                                    status = status,
                                    eventIds = listOf(event.id),
                                    errors = errorsJson.toMap(),
                                )
                                results.add(
                                    DiditEventResult(
                                        eventId = event.id,
                                        outcome = DiditEventOutcome.REJECTED,
                                        error = error,
                                    ),
                                )
                                handled.add(event)
                                errors.add(error)
                            }
                            "accepted", "replayed" -> {
                                val uuid = obj.string("event_uuid").orEmpty()
                                // An accepted or replayed result without event_uuid is not counted
                                // as handled.
                                if (uuid.isEmpty()) return@forEachIndexed
                                val outcome = if (obj.string("outcome") == "accepted") {
                                    DiditEventOutcome.ACCEPTED
                                } else {
                                    DiditEventOutcome.REPLAYED
                                }
                                val score = obj.get("score")
                                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                                    ?.asDouble
                                results.add(
                                    DiditEventResult(
                                        eventId = event.id,
                                        outcome = outcome,
                                        eventUuid = uuid,
                                        status = obj.string("status"),
                                        score = score,
                                    ),
                                )
                                handled.add(event)
                            }
                            else -> Unit
                        }
                    }
                    // Only a fully handled batch lets drain go on to the next batch.
                    fullySent = handled.size == batch.size
                    return@use
                }

                // Any other non-success status, such as 400 or 401, rejects the whole batch for
                // good: every event leaves the queue and one shared error is reported.
                val retryIds = batch.map { it.id }
                val error = classify(status, payload, retryIds)
                batch.forEach { event ->
                    results.add(
                        DiditEventResult(
                            eventId = event.id,
                            outcome = DiditEventOutcome.REJECTED,
                            error = error,
                        ),
                    )
                    handled.add(event)
                }
                errors.add(error)
                fullySent = true
                return@use
            }
        } catch (_: Exception) {
            // false below
        } finally {
            // Runs on every path, exceptions included: handled events leave the queue, the rest
            // become waiting again, and failures resets only when all were handled.
            synchronized(lock) {
                queue.removeAll(handled)
                batch.forEach { it.sending = false }
                failures = if (handled.size == batch.size) 0 else failures + 1
            }
            // Reported outside the lock because onError is caller code.
            errors.forEach { report(it) }
        }
        return fullySent
    }

    private fun classify(
        status: Int,
        payload: JsonObject,
        retryEventIds: List<String>,
    ): DiditEventException {
        val detail = payload.string("detail")
        val code = payload.string("code").orEmpty()
        // Example: 401 with detail "Token expired" gives EXPIRED_TOKEN, and 403 without "expired"
        // gives INVALID_TOKEN; the monitoring-disabled code wins over any status.
        val type = when {
            code == "event_monitoring_disabled" -> DiditEventErrorType.MONITORING_DISABLED
            status == 401 || status == 403 -> {
                val haystack = "$detail $code"
                if (haystack.contains("expired", ignoreCase = true)) {
                    DiditEventErrorType.EXPIRED_TOKEN
                } else {
                    DiditEventErrorType.INVALID_TOKEN
                }
            }
            else -> DiditEventErrorType.VALIDATION
        }
        // Only validation errors carry the whole response payload as their errors map.
        return DiditEventException(
            type = type,
            message = detail ?: "Didit refused the events with status $status.",
            status = status,
            eventIds = retryEventIds,
            errors = if (type == DiditEventErrorType.VALIDATION) payload.toMap() else null,
        )
    }

    private fun report(error: DiditEventException) {
        // The callback is read under the lock and called outside it; its exceptions are swallowed
        // so they cannot break send's cleanup.
        val onError = synchronized(lock) { settings.onError } ?: return
        try {
            onError(error)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns null for a null body, malformed JSON or a top-level value that is not an object.
     */
    private fun parseObject(body: String?): JsonObject? =
        try { body?.let { JsonParser.parseString(it) }?.takeIf { it.isJsonObject }?.asJsonObject } catch (_: Exception) { null }

    private fun JsonObject.string(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    /**
     * Returns null when the key is absent or its value is not a JSON number.
     */
    private fun JsonObject.int_(key: String): Int? =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt

    /**
     * Gson turns a JSON object into a map whose nested objects are maps and whose numbers are
     * doubles.
     */
    @Suppress("UNCHECKED_CAST")
    private fun JsonElement.toMap(): Map<String, Any?> =
        gson.fromJson(this, Map::class.java) as Map<String, Any?>

    /**
     * Values used until configure replaces fields; configure clamps later changes, but these
     * defaults are used as they stand.
     */
    private class Settings(
        val baseUrl: String = DEFAULT_BASE_URL,
        val batchSize: Int = 25,
        val flushIntervalMs: Long = 5_000,
        val maxQueueSize: Int = 1000,
        val onError: ((DiditEventException) -> Unit)? = null,
    )

    // Test shim: resets the singleton's state for the next test method.
    @Suppress("unused")
    internal fun resetForTesting(dispatcher: CoroutineDispatcher = Dispatchers.IO) {
        // Cancelling the scope also cancels the timer job and any running flush before the fresh
        // scope is built.
        synchronized(lock) {
            scope.cancel()
            this.dispatcher = dispatcher
            scope = CoroutineScope(SupervisorJob() + dispatcher)
            context = null
            settings = Settings()
            queue.clear()
            failures = 0
            flushing = 0
            timer = null
        }
        autocapture.stop()
        autocaptureLifecycle = null
    }
}
