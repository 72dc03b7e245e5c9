package me.didit.sdk.core.network

import android.util.Log
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.delay
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.SessionStepData

/**
 * Re-syncs the SDK to the server's current step when the local state has drifted.
 */
object StepRecovery {
    private const val BASE_DELAY_MS = 5_000L
    private const val DELAY_INCREMENT_MS = 2_000L
    private const val RECOVERY_BUDGET_MS = 90_000L
    /**
     * Caps the cause walk at 8 throwables, which also ends cycles longer than a self-reference.
     */
    private const val MAX_CAUSE_DEPTH = 8

    enum class PostFailureOutcome {
        /** Transport failure before the server could respond — never re-sync. */
        CONNECTION_FAILED,

        /** Server failure (5xx / unreadable response) — re-sync from the server. */
        RECOVER_SESSION,

        /** Client error (4xx) — report it, no re-sync. */
        REPORT_ERROR,
    }

    /**
     * Thrown when a [fetchCurrentStep] call outlives the session it was
     * launched for. The step it was about to install no longer applies.
     */
    class StaleSessionException(reason: String) : CancellationException(reason)

    fun classify(error: Throwable): PostFailureOutcome {
        /**
         * Checked first, so a connection-phase cause anywhere in the chain wins even when the
         * outer error is an ApiException. Other non-API errors, such as a read timeout, fall
         * through to re-sync.
         */
        if (isConnectionPhaseFailure(error)) return PostFailureOutcome.CONNECTION_FAILED

        val apiError = error as? ApiException ?: return PostFailureOutcome.RECOVER_SESSION
        /**
         * Only 4xx is reported; any other status, 5xx or otherwise, re-syncs.
         */
        return if (apiError.statusCode in 400..499) {
            PostFailureOutcome.REPORT_ERROR
        } else {
            PostFailureOutcome.RECOVER_SESSION
        }
    }

    // Android surfaces a severed network as a connection failure, not a status
    // code: the client could not even reach the server, so the server could not
    // have recorded anything. SSL failures are the same case, seen at the
    // handshake.
    private fun isConnectionPhaseFailure(error: Throwable?): Boolean {
        var current = error
        var depth = 0
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            if (current is UnknownHostException ||
                current is ConnectException ||
                current is NoRouteToHostException ||
                current is PortUnreachableException ||
                current is UnknownServiceException ||
                current is SSLHandshakeException ||
                current is SSLPeerUnverifiedException
            ) {
                return true
            }
            val next = current.cause
            if (next === current) break
            current = next
            depth++
        }
        return false
    }

    fun shouldRecoverAfterPostFailure(error: Throwable): Boolean =
        classify(error) == PostFailureOutcome.RECOVER_SESSION

    /**
     * Rejects a read whose session has already ended.
     *
     * A [sessionGeneration] tells an in-flight network call which session it
     * was launched for, so that a call still running when its session is gone
     * can be recognised as stale.
     */
    private fun requireActiveSession(
        sessionGeneration: Long,
        reason: String,
    ) {
        if (DiditSdk.currentSessionGeneration() == sessionGeneration) return
        if (SdkLogger.isEnabled) {
            Log.w("DiditSDK", "[StepRecovery] dropped the current-step read for $reason: its session is no longer active")
        }
        throw StaleSessionException("current-step read for $reason outlived its session")
    }

    /**
     * One attempt to fetch and store the server's current step for the
     * session that is active now.
     *
     * @return The server's authoritative step, or `null` when the call failed
     * (transport error, non-2xx, or missing body).
     *
     * @throws StaleSessionException when the session ends before the step is stored.
     */
    internal suspend fun fetchCurrentStep(
        reason: String,
    ): SessionStepData? = fetchCurrentStep(DiditSdk.currentSessionGeneration(), reason)

    /**
     * One attempt to fetch and store the server's current step.
     *
     * @return The server's authoritative step, or `null` when the call failed
     * (transport error, non-2xx, or missing body) so the caller can decide
     * whether to retry.
     *
     * @throws StaleSessionException when [sessionGeneration] no longer names
     * the active session, before or after the network call.
     */
    internal suspend fun fetchCurrentStep(
        sessionGeneration: Long,
        reason: String,
    ): SessionStepData? {
        // Checked before any request, so an ended session sends nothing.
        requireActiveSession(sessionGeneration, reason)
        return try {
            val api = DiditSdk.apiService ?: error("API service unavailable")
            val response = api.getSessionStep(DiditSdk.languageCode)
            if (response.isSuccessful) {
                val payload = response.body() ?: return null
                // Checked again after the network call and before storing, so a late response
                // never overwrites the step of a newer session. A successful response with an
                // empty body returns null before this check.
                requireActiveSession(sessionGeneration, reason)
                val parsed = SessionStepData.from(payload)
                DiditSdk.updateSessionStepData(parsed)
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[StepRecovery] Fetched current step=${parsed.currentStep.value}, reason=$reason")
                }
                parsed
            } else {
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "[StepRecovery] current-step failed (${response.code()}) for $reason")
                }
                null
            }
        } catch (cancellation: CancellationException) {
            // StaleSessionException is a CancellationException, so it and coroutine cancellation
            // must pass through here rather than become a null retry.
            throw cancellation
        } catch (error: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[StepRecovery] current-step error for $reason: ${error.message}")
            }
            // Any other exception, including a missing API service or one thrown by
            // SessionStepData.from, counts as a failed attempt.
            null
        }
    }

    /**
     * Background recovery: retries the current-step fetch with 5s + 2s×attempt
     * backoff (7s, 9s, 11s, …) up to a 90s budget.
     *
     * Returns the step that was installed, or null if the budget ran out.
     */
    internal suspend fun refreshCurrentStepUntilSuccess(
        reason: String,
    ): SessionStepData? {
        // Captured once so that every attempt belongs to the session that
        // started the recovery.
        val sessionGeneration = DiditSdk.currentSessionGeneration()
        // A StaleSessionException from any attempt propagates out of here instead of returning
        // null.
        return untilAnswered(
            reason = reason,
            fetch = { fetchCurrentStep(sessionGeneration, reason) },
        )
    }

    /**
     * Calls [fetch] until it answers with a value, backing off between attempts.
     *
     * Gives up once another wait would exceed [RECOVERY_BUDGET_MS] and returns null.
     */
    suspend fun <T : Any> untilAnswered(
        reason: String,
        sleep: suspend (Long) -> Unit = { delay(it) },
        fetch: suspend () -> T?,
    ): T? {
        var waitedMs = 0L
        var attempt = 0
        while (true) {
            attempt += 1
            // The first attempt runs at once. Exceptions from fetch are not caught here and end
            // the loop.
            fetch()?.let { return it }
            // Delays grow 7, 9, 11, 13, 15, 17 s. After the seventh failed fetch, 72 + 19 = 91 s
            // would pass the 90 s budget, so it stops after 7 attempts.
            val nextDelayMs = BASE_DELAY_MS + attempt * DELAY_INCREMENT_MS
            // Only sleep time counts against the budget; time spent inside fetch does not.
            if (waitedMs + nextDelayMs > RECOVERY_BUDGET_MS) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[StepRecovery] gave up after $attempt attempts for $reason")
                }
                break
            }
            sleep(nextDelayMs)
            waitedMs += nextDelayMs
        }
        return null
    }
}
