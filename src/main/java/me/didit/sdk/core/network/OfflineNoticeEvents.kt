package me.didit.sdk.core.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

import me.didit.sdk.DiditSdk
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import me.didit.sdk.models.session.EventFlowStep
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Emits a pair of log events for the offline notice:
 *
 * ```
 * state=shown  → the offline notice was shown.
 * state=lifted → that same notice was lifted again.
 * ```
 *
 * Sending is fire-and-forget: a failed send is reported as `false`, never thrown.
 */
internal class OfflineNoticeEvents(
    private val now: () -> Long,
    private val flowStep: () -> EventFlowStep? = DiditSdk::getEventFlowStep,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val send: suspend (SessionCurrentStep, Map<String, Any?>, Long) -> Boolean =
        { feature, details, at -> sendEvent(feature, details, at) },
) {

    private var showing: Showing? = null
    private var recorded = 0

    /**
     * Called when the offline notice is shown. Ignored while a notice is already showing or once
     * [MAX_NOTICES] shows have been recorded.
     *
     * `hint` is the cause the detector saw, if any.
     */
    fun shown(hint: ConnectionHint?, answeredMsAgo: Long?, failure: Throwable) {
        if (showing != null) return
        if (recorded >= MAX_NOTICES) return
        // Counts every accepted show, even if its event is null or its send fails.
        recorded += 1
        val details = mutableMapOf<String, Any>(
            "kind" to KIND,
            "state" to "shown",
        )
        hint?.let { details["hint"] = it.value }
        answeredMsAgo?.let { details["answered_ms_ago"] = it }
        details["probe_error"] = EventService.errorDetailsToString(failure.toString())
        val event = event(details)
        // Keeps the first attempt's result so lifted can decide whether to retry.
        showing = Showing(now(), event, scope.async { trySend(event) })
    }

    /**
     * Called when the offline notice is lifted; `by` names the cause.
     */
    fun lifted(by: NoticeLiftedBy) {
        val current = showing ?: return
        // Cleared before sending, so a second lifted call returns early and the next shown call
        // can start a new notice.
        showing = null
        val liftEvent = event(
            mapOf(
                "kind" to KIND,
                "state" to "lifted",
                "shown_ms" to now() - current.at,
                "lifted_by" to by.value,
            )
        )
        // If the shown event did not go out, retry it once the first attempt has finished.
        scope.launch {
            // The retry waits for the first attempt to finish, so the shown event is never sent
            // twice at once. The lift event below does not wait, so it may arrive before a retried
            // shown event.
            val delivered = current.delivered.await()
            if (!delivered) trySend(current.event)
        }
        scope.launch { trySend(liftEvent) }
    }

    private fun event(details: Map<String, Any?>): Event? {
        // With no flow step there is no event; trySend reports it as not sent, and the retry sends
        // nothing either.
        val flow = flowStep() ?: return null
        val feature = flow.featureStep
        // sentAt uses the system clock, not the injected now, which only times shown_ms.
        return Event(featureStep = feature, details = details + ("session_step" to flow.sessionStep), sentAt = System.currentTimeMillis())
    }

    /** Whether the event went out; any failure counts as not sent. */
    private suspend fun trySend(event: Event?): Boolean {
        if (event == null) return false
        return try { send(event.featureStep, event.details, event.sentAt) } catch (_: Throwable) { false }
    }

    private class Event(val featureStep: SessionCurrentStep, val details: Map<String, Any?>, val sentAt: Long)
    private class Showing(val at: Long, val event: Event?, val delivered: Deferred<Boolean>)

    companion object {
        private const val KIND = "offline_notice"
        /** Maximum number of shown notices one emitter records; beyond this, nothing is sent. */
        internal const val MAX_NOTICES = 10

        /**
         * Turns the callback into a suspension that resumes with its success flag.
         */
        private suspend fun sendEvent(
            featureStep: SessionCurrentStep,
            details: Map<String, Any?>,
            sentAt: Long,
        ): Boolean = suspendCancellableCoroutine { cont ->
            EventService.sendEvent(
                eventType = SessionEventType.LOG,
                component = SessionEventComponent.OFFLINE_NOTICE,
                step = SessionEventStep.CONNECTIVITY_CHECK,
                details = details,
                featureStep = featureStep.value,
                sentAt = sentAt,
            ) { success -> cont.resume(success) }
        }
    }
}
