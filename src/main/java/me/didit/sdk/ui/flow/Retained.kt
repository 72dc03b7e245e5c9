package me.didit.sdk.ui.flow

import androidx.compose.runtime.MonotonicFrameClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * A value created once on first use and held until [dispose] runs. It survives recompositions
 * (it is the single instance the composable reads) and survives Activity recreation
 * (it is held by a [RetainedSteps] [androidx.lifecycle.ViewModel]).
 */
internal class Retained<T : Any>(
    scopeContext: CoroutineContext,
    create: (CoroutineScope) -> T,
    private val onDispose: (T) -> Unit,
) {
    /** Cancelled in [dispose]. */
    val scope: CoroutineScope = CoroutineScope(
        scopeContext
            .minusKey(Job.Key)
            // Independent of the caller's Job and frame clock, with its own supervisor.
            .minusKey(MonotonicFrameClock.Key)
            .plus(SupervisorJob()),
    )

    /** Created once with [scope]. */
    val value: T = create(scope)

    /** Key of the last start that ran. */
    private var startedFor: Any? = NotStarted

    /**
     * Runs [start] only when [key] differs from the key of the last start.
     */
    fun startOnce(key: Any?, start: () -> Unit) {
        if (startedFor == key) return
        // The key is recorded before start runs, so if start throws, a later call with the same
        // key still skips it.
        startedFor = key
        start()
    }

    /** Runs [onDispose] on [value] and cancels [scope]. */
    fun dispose() {
        // onDispose runs while scope is still active; the scope is cancelled after.
        onDispose(value)
        scope.cancel()
    }

    /**
     * Private sentinel, so the first startOnce runs even when its key is null.
     */
    private object NotStarted
}
