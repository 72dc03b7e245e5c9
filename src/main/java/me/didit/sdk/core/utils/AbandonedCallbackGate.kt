package me.didit.sdk.core.utils

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shutdown gate for the abandoned callback.
 *
 * Tracks outstanding opens and a shutdown request; exactly one of [onOpenSettled],
 * [onShutdownRequested] or [onGraceExpired] returns `true`, releasing the gate once.
 */
internal class AbandonedCallbackGate {
    /** Opens that have been submitted but not yet settled. */
    private val outstanding = AtomicInteger(0)

    /** Set once shutdown has been requested. */
    private val shuttingDown = AtomicBoolean(false)

    /** Compare-and-set to `true` by the single caller that releases the gate. */
    private val released = AtomicBoolean(false)

    /** An open was submitted. */
    fun onOpenSubmitted() {
        outstanding.incrementAndGet()
    }

    /** Number of opens submitted but not yet settled. */
    fun outstandingOpenCount(): Int = outstanding.get()

    /**
     * An open settled. Returns `true` for the caller that releases the gate: the last
     * outstanding open settling after shutdown was requested.
     */
    fun onOpenSettled(): Boolean {
        val becameZero = outstanding.decrementAndGet() <= 0
        // compareAndSet lets only one caller get true when shutdown, the last settle and grace
        // expiry race.
        return becameZero && shuttingDown.get() && released.compareAndSet(false, true)
    }

    /**
     * Shutdown was requested. Returns `true` if no opens are outstanding and the gate
     * was not yet released.
     */
    fun onShutdownRequested(): Boolean {
        // The flag is set before the count is read. If a concurrent last settle misses the flag,
        // this read sees zero, so either call can release.
        shuttingDown.set(true)
        return outstanding.get() <= 0 && released.compareAndSet(false, true)
    }

    /**
     * The grace period elapsed. Returns `true` if the gate was not yet released.
     */
    fun onGraceExpired(): Boolean = released.compareAndSet(false, true)
}
