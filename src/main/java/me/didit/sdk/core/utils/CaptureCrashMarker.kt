package me.didit.sdk.core.utils

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Capture-crash marker persisted in SharedPreferences.
 *
 * A capture step arms a `cur` marker tagged with this process's token. A `cur` marker whose token
 * differs from the current process was left behind by a killed process and is promoted to the
 * `pend` slot, where [peekStale] reports it until it is disarmed or too old to report.
 * All writes use `commit()` so they are synchronous.
 */
internal object CaptureCrashMarker {

    private const val PREFS_NAME = "didit_sdk_capture_marker"

    // `cur` — marker armed by the current process
    private const val KEY_CUR_STEP = "cur_step"
    private const val KEY_CUR_SESSION_ID = "cur_session_id"
    private const val KEY_CUR_ARMED_AT = "cur_armed_at"
    private const val KEY_CUR_PROCESS_TOKEN = "cur_process_token"
    private const val KEY_CUR_ATTEMPT_ID = "cur_attempt_id"

    // `pend` — marker promoted from a prior process
    private const val KEY_PEND_STEP = "pend_step"
    private const val KEY_PEND_SESSION_ID = "pend_session_id"
    private const val KEY_PEND_ARMED_AT = "pend_armed_at"
    private const val KEY_PEND_ATTEMPT_ID = "pend_attempt_id"

    /** Maximum age of a pending marker that is still reported. */
    const val MAX_REPORTABLE_AGE_MS: Long = 86_400_000L

    // Origin label of a stale marker relative to the current session.
    const val ORIGIN_SAME_SESSION: String = "same_session"
    const val ORIGIN_OTHER_SESSION: String = "other_session"
    const val ORIGIN_UNKNOWN: String = "unknown"

    /** Per-process token. Generated once; a `cur` whose token differs is stale. */
    private val processToken: String = UUID.randomUUID().toString()

    private val lock = Any()

    /** A pending prior-process capture-crash marker. */
    data class StaleMarker(
        val step: String,
        val sessionId: String?,
        val armedAtMs: Long,
        val attemptId: String,
    )

    /** Classify a stale marker's origin from its captured session id vs the current session.
     *  A missing/empty id is `unknown`; otherwise `same_session` iff the ids match. */
    internal fun sessionOrigin(markerSessionId: String?, currentSessionId: String?): String =
        if (markerSessionId.isNullOrEmpty()) {
            ORIGIN_UNKNOWN
        } else if (markerSessionId == currentSessionId) {
            ORIGIN_SAME_SESSION
        } else {
            ORIGIN_OTHER_SESSION
        }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Drop the pending (`pend`) slot. */
    private fun clearPending(prefs: SharedPreferences) {
        prefs.edit()
            .remove(KEY_PEND_STEP).remove(KEY_PEND_SESSION_ID)
            .remove(KEY_PEND_ARMED_AT).remove(KEY_PEND_ATTEMPT_ID)
            .commit()
    }

    /** Promote a `cur` marker from another process to `pend`, unless a reportable pending marker
     *  already exists, and clear the `cur` slot. */
    private fun promoteStale(prefs: SharedPreferences) {
        val curStep = prefs.getString(KEY_CUR_STEP, null) ?: return
        // A marker from this process stays in `cur`. Only a different token shows that its process
        // died while the marker was armed.
        if (prefs.getString(KEY_CUR_PROCESS_TOKEN, null) == processToken) return // current-process: leave in cur
        val edit = prefs.edit()
        // A still-reportable pending marker is kept and the newer stale `cur` is discarded. `cur`
        // is cleared either way.
        val pendingStillReportable =
            prefs.getString(KEY_PEND_STEP, null) != null &&
                isReportable(prefs.getLong(KEY_PEND_ARMED_AT, 0L), System.currentTimeMillis())
        if (!pendingStillReportable) {
            edit
                .putString(KEY_PEND_STEP, curStep)
                .putString(KEY_PEND_SESSION_ID, prefs.getString(KEY_CUR_SESSION_ID, null))
                .putLong(KEY_PEND_ARMED_AT, prefs.getLong(KEY_CUR_ARMED_AT, 0L))
                .putString(KEY_PEND_ATTEMPT_ID, prefs.getString(KEY_CUR_ATTEMPT_ID, null) ?: "")
        }
        edit
            .remove(KEY_CUR_STEP).remove(KEY_CUR_SESSION_ID)
            .remove(KEY_CUR_ARMED_AT)
            .remove(KEY_CUR_PROCESS_TOKEN).remove(KEY_CUR_ATTEMPT_ID)
            .commit()
    }

    /** Arm (`cur`) the marker for a capture step with a new attempt id. */
    fun arm(context: Context, step: String, sessionId: String?) {
        // Serializes marker access within this process only.
        synchronized(lock) {
            val prefs = prefs(context)
            // Move a marker left by a prior process to `pend` before overwriting `cur`.
            promoteStale(prefs)
            prefs.edit()
                .putString(KEY_CUR_STEP, step)
                .putString(KEY_CUR_SESSION_ID, sessionId)
                .putLong(KEY_CUR_ARMED_AT, System.currentTimeMillis())
                .putString(KEY_CUR_PROCESS_TOKEN, processToken)
                .putString(KEY_CUR_ATTEMPT_ID, UUID.randomUUID().toString())
                .commit()
        }
    }

    /**
     * Clear the pending marker only if it belongs to the given attempt.
     */
    fun disarmAttempt(context: Context, attemptId: String) = synchronized(lock) {
        val prefs = prefs(context)
        // Clears only a matching attempt, so a caller holding an older attempt id cannot drop a
        // newer pending marker.
        if (prefs.getString(KEY_PEND_ATTEMPT_ID, null) == attemptId) {
            clearPending(prefs)
        }
    }

    /** Clear the `cur` marker only if it was armed by this process. */
    fun disarmCurrentProcess(context: Context) = synchronized(lock) {
        val prefs = prefs(context)
        if (prefs.getString(KEY_CUR_PROCESS_TOKEN, null) == processToken) {
            prefs.edit()
                .remove(KEY_CUR_STEP)
                .remove(KEY_CUR_SESSION_ID)
                .remove(KEY_CUR_ARMED_AT)
                .remove(KEY_CUR_PROCESS_TOKEN)
                .remove(KEY_CUR_ATTEMPT_ID)
                .commit()
        }
    }

    /**
     * Peek the pending (prior-process) marker without clearing it. Returns null when there is no
     * pending marker; a marker that is no longer reportable is cleared and null is returned.
     */
    fun peekStale(context: Context): StaleMarker? {
        return synchronized(lock) {
            val prefs = prefs(context)
            // Promoting first lets the first peek after a restart report the killed process's
            // marker.
            promoteStale(prefs)
            val step = prefs.getString(KEY_PEND_STEP, null) ?: return null
            val armedAt = prefs.getLong(KEY_PEND_ARMED_AT, 0L)
            if (!isReportable(armedAt, System.currentTimeMillis())) {
                clearPending(prefs) // expired markers are dropped, not reported
                return null
            }
            StaleMarker(
                step = step,
                sessionId = prefs.getString(KEY_PEND_SESSION_ID, null),
                armedAtMs = armedAt,
                attemptId = prefs.getString(KEY_PEND_ATTEMPT_ID, null) ?: "",
            )
        }
    }

    internal fun isReportable(armedAtMs: Long, nowMs: Long): Boolean =
        armedAtMs > 0L && nowMs - armedAtMs in 0L..MAX_REPORTABLE_AGE_MS
}
