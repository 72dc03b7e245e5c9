/*
 * Turns navigation, tap, pointer and foreground/background callbacks into numbered events, tagged
 * with a random session id and the current screen path, and passes them to submit with the
 * monitoring token. Every entry point does nothing until start supplies options, and stop discards
 * them along with any pending events. Events produced while no usable token exists wait in a FIFO
 * buffer capped at preAuthBuffer; they are sent, oldest first, ahead of the next event that finds
 * a token. Tap times and sampled pointer directions accumulate per screen and per foreground
 * stretch, and are condensed into one bot_signal_observed event when either ends.
 */
package me.didit.sdk.signals

import java.security.SecureRandom
import java.util.Date
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Collects screen, session and behavior events; events raised before a monitoring
 * token is available are kept in a bounded pre-auth buffer and flushed once it is.
 */
class AutocaptureEngine(
    /** Millisecond clock used for timing measurements. */
    private val clock: () -> Long,
    private val now: () -> Date = { Date() },
    private val submit: (token: String, event: DiditEvent, baseUrl: String?) -> Unit,
) {
    private var options: DiditAutocaptureOptions? = null
    private var screen: String? = null
    // Pending pre-auth events, oldest first; each carries pre_auth = true in its payload.
    private val buffer = ArrayDeque<DiditEvent>()
    private var sessionId = ""
    // Incremented for every event built, whether it is sent or buffered; reset to 0 by newSession.
    private var sequence = 0
    // Counts only submits that returned without throwing, and is checked against maxEvents.
    private var sentCount = 0
    private var enteredAt = 0L
    // Non-null while the app is in the background; it makes repeated background callbacks no-ops.
    private var backgroundedAt: Long? = null

    private val actionTimes = mutableListOf<Long>()
    // Per-bucket counts of pointer moves, indexed by directionBucket.
    private val directions = IntArray(DIRECTIONS)
    private var lastPointer: Pointer? = null
    private var observedFrom = 0L

    val isActive: Boolean
        get() = options != null

    fun start(options: DiditAutocaptureOptions, initialScreen: String? = null) {
        // A second start only swaps the options and trims the buffer to the new cap; it keeps the
        // session, screen and observations. A negative cap trims the buffer to empty.
        val wasActive = this.options != null
        this.options = options
        if (wasActive) {
            while (buffer.size > maxOf(0, options.preAuthBuffer)) buffer.removeFirst()
            return
        }
        resetObservations()
        screen = initialScreen
        newSession()
    }

    fun stop() {
        options = null
        buffer.clear()
        screen = null
        backgroundedAt = null
        resetObservations()
    }

    // Reporting happens before the reset, so the behavior summary describes the screen being left.
    fun screenAppeared(name: String) {
        val activeOptions = options ?: return
        if (name == screen) return
        reportBehavior()
        resetObservations()
        val previous = screen
        val nowMs = clock()
        screen = name
        if (activeOptions.screenViews) {
            emit(
                DiditEventCategory.SESSION,
                "page_view",
                previous?.let {
                    // Example: enteredAt 10_000 and nowMs 14_600 give 4.6 seconds, which is
                    // reported as 5. The event's path already names the new screen.
                    mapOf(
                        "previous_path" to it,
                        "seconds_on_previous" to ((nowMs - enteredAt) / 1000.0).roundToLong(),
                    )
                } ?: emptyMap(),
            )
        }
        // Updated even when screenViews is off, so timing stays correct if a later start enables
        // it.
        enteredAt = nowMs
    }

    fun track(category: DiditEventCategory, actionType: String, payload: Map<String, Any?>?) {
        emit(category, actionType, payload ?: emptyMap())
    }

    fun action() {
        val activeOptions = options ?: return
        if (!activeOptions.behavior) return
        actionTimes.add(clock())
    }

    fun gestureStarted() {
        lastPointer = null
    }

    fun move(x: Float, y: Float) {
        val activeOptions = options ?: return
        if (!activeOptions.behavior) return
        val nowMs = clock()
        val last = lastPointer
        // Samples at most one point per 50 ms. The first point after gestureStarted only sets the
        // origin, and unchanged positions add no direction.
        if (last != null && nowMs - last.at < POINTER_SAMPLE_MS) return
        if (last != null && (x != last.x || y != last.y)) {
            directions[directionBucket((x - last.x).toDouble(), (y - last.y).toDouble())] += 1
        }
        lastPointer = Pointer(x, y, nowMs)
    }

    fun wentToBackground() {
        if (options == null || backgroundedAt != null) return
        reportBehavior()
        backgroundedAt = clock()
    }

    fun cameToForeground() {
        if (options == null) return
        val left = backgroundedAt ?: return
        backgroundedAt = null
        resetObservations()
        // Example: backgrounded at 0 and back at 1_800_000 ms reaches the 30-minute limit and
        // starts a new session.
        if (clock() - left >= SESSION_TIMEOUT_MS) newSession()
    }

    private fun newSession() {
        val activeOptions = options ?: return
        sessionId = randomSessionId()
        sequence = 0
        sentCount = 0
        enteredAt = clock()
        if (!activeOptions.screenViews) return
        emit(DiditEventCategory.SESSION, "session_started", emptyMap())
        // The opening page_view has no previous_path, because no earlier screen exists in this
        // session.
        if (screen != null) emit(DiditEventCategory.SESSION, "page_view", emptyMap())
    }

    // A blank token, or a provider that throws, counts as no token.
    private fun token(current: DiditAutocaptureOptions): String? = try {
        current.monitoringToken()?.takeIf { it.isNotBlank() }
    } catch (_: Exception) {
        null
    }

    private fun send(current: DiditAutocaptureOptions, token: String, event: DiditEvent) {
        if (sentCount >= current.maxEvents) return
        try {
            // A submit that throws is neither counted nor retried.
            submit(token, event, current.baseUrl)
            sentCount += 1
        } catch (_: Exception) {
        }
    }

    private fun emit(category: DiditEventCategory, actionType: String, payload: Map<String, Any?>) {
        val current = options ?: return
        val currentToken = token(current)
        // With no token and no buffer capacity, the event is dropped before a sequence number is
        // used.
        if (currentToken == null && current.preAuthBuffer <= 0) return
        if (sentCount >= current.maxEvents) return
        sequence += 1
        val event = DiditEvent(
            category = category,
            actionType = actionType,
            occurredAt = now(),
            payload = (screen?.let { mapOf("path" to it) } ?: emptyMap()) + payload,
            session = DiditEventSession(sessionId = sessionId, sequence = sequence),
        )
        if (currentToken != null) {
            // Buffered events go first, so the receiver sees them in the order they were created.
            while (buffer.isNotEmpty()) {
                send(current, currentToken, buffer.removeFirst())
            }
            send(current, currentToken, event)
            return
        }
        buffer.addLast(event.copy(payload = (event.payload ?: emptyMap()) + ("pre_auth" to true)))
        // A full buffer evicts its oldest event.
        if (buffer.size > current.preAuthBuffer) buffer.removeFirst()
    }

    private fun resetObservations() {
        actionTimes.clear()
        directions.fill(0)
        lastPointer = null
        observedFrom = clock()
    }

    private fun reportBehavior() {
        val current = options ?: return
        if (!current.behavior || actionTimes.size < MIN_ACTIONS_FOR_TELEMETRY) return
        // Five actions yield four gaps, enough for the median and the deviation.
        val gaps = actionTimes.zipWithNext { first, second -> (second - first).toDouble() }
        val moves = directions.sum()
        val observedMs = (clock() - observedFrom).toDouble()
        val payload = mutableMapOf<String, Any?>(
            "telemetry_schema_version" to TELEMETRY_SCHEMA_VERSION,
            "actions" to actionTimes.size,
            "observed_seconds" to (observedMs / 1000.0).roundToLong(),
            "actions_per_minute" to (actionTimes.size.toDouble() / maxOf(observedMs / 60_000.0, 1.0 / 60.0)).roundTo(),
            "timing_variance_ms" to standardDeviation(gaps).roundTo(),
            "reaction_time_ms_p50" to median(gaps).roundToLong(),
        )
        // Needs at least 8 counted moves before entropy is included.
        if (moves >= MIN_MOVES_FOR_ENTROPY) {
            payload["pointer_entropy"] = entropy(directions).roundTo()
        }
        // Reset before emitting, so the next summary starts from an empty window.
        resetObservations()
        emit(DiditEventCategory.SESSION, "bot_signal_observed", payload)
    }

    private class Pointer(val x: Float, val y: Float, val at: Long)

    private companion object {
        const val SESSION_TIMEOUT_MS = 30 * 60 * 1000L
        const val MIN_ACTIONS_FOR_TELEMETRY = 5
        const val MIN_MOVES_FOR_ENTROPY = 8
        const val POINTER_SAMPLE_MS = 50L
        const val TELEMETRY_SCHEMA_VERSION = 1
        const val DIRECTIONS = 8
        val random = SecureRandom()

        fun randomSessionId(): String = buildString {
            // 16 random bytes, each written as two hex digits, form a 32-character id.
            ByteArray(16).also(random::nextBytes).forEach { append("%02x".format(it)) }
        }
    }
}

// Pure helpers.

internal fun Double.roundTo(digits: Int = 2): Double {
    // Example: 3.14159 with 2 digits becomes round(314.159) / 100 = 3.14.
    val p = 10.0.pow(digits)
    return Math.round(this * p) / p
}

internal fun median(values: List<Double>): Double {
    val s = values.sorted()
    val m = s.size / 2
    // Even sizes average the two middle values, so 4, 1, 3, 2 gives (2 + 3) / 2 = 2.5.
    return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2
}

internal fun standardDeviation(values: List<Double>): Double {
    val mean = values.sum() / values.size
    // Divides by n, giving the population deviation: 2 and 4 have a mean of 3, a variance of 1 and
    // a result of 1.
    val variance = values.sumOf { (it - mean) * (it - mean) } / values.size
    return sqrt(variance)
}

internal fun entropy(buckets: IntArray): Double {
    val total = buckets.sum()
    if (total == 0) return 0.0
    var e = 0.0
    for (c in buckets) {
        if (c <= 0) continue
        val p = c.toDouble() / total
        // Shannon entropy in bits: counts 4 and 4 give 1.0, an even spread over 8 buckets gives
        // 3.0, and one bucket gives 0.
        e -= p * (ln(p) / ln(2.0))
    }
    return e
}

/** Map a swipe direction to one of 8 compass buckets (0 = left, increasing clockwise). */
internal fun directionBucket(dx: Double, dy: Double): Int {
    val angle = atan2(dy, dx) + Math.PI // screen y grows down => atan2(dy,dx) = clockwise
    // Shifting atan2 by pi gives an angle in 0 to 2pi, so raw is 0 to 8. For example, dx = -1 and
    // dy = 0 give raw 8, which the modulo folds to bucket 0; dx = 1 and dy = 0 give 4.
    val raw = floor((angle / (2 * Math.PI)) * 8).toInt()
    return raw % 8
}

/** Screen name as the simple class name (no package), falling back to the full name. */
internal fun screenNameOf(type: Class<*>): String =
    type.simpleName.ifEmpty { type.name }
