package me.didit.sdk.features.face.detection

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Pumps the newest offered frame into the detector on each clock frame,
 * keeping only the latest frame so older ones never queue up.
 */
internal class FaceDetectionLoop(
    private val clock: FrameClock,
    private val submit: (Bitmap) -> Unit
) {
    private val latest = AtomicReference<Bitmap?>(null)
    private val isRunning = AtomicBoolean(false)
    private val inFlight = AtomicBoolean(false)
    private val submittedAtNanos = AtomicLong(0L)
    // Bumped on start/stop so a clock callback that outlives its session can
    // tell it has been caught mid-flight.
    private val generation = AtomicInteger(0)

    /** Stores the newest frame; the loop decides when it is submitted. */
    fun offer(frame: Bitmap) {
        latest.set(frame)
    }

    fun start() {
        if (!isRunning.compareAndSet(false, true)) return
        // Clears any pending flag left by an earlier session, so the first frame after a restart
        // can be submitted.
        inFlight.set(false)
        schedule(generation.incrementAndGet())
    }

    fun stop() {
        if (!isRunning.compareAndSet(true, false)) return
        generation.incrementAndGet()
        clock.stop()
    }

    fun onAnswered() {
        inFlight.set(false)
    }

    fun clearFrame() {
        latest.set(null)
    }

    private fun schedule(run: Int) {
        clock.postFrame { frameTimeNanos -> onFrame(run, frameTimeNanos) }
    }

    private fun onFrame(run: Int, frameTimeNanos: Long) {
        // A callback posted before a stop or restart carries an old generation, so it returns here
        // without rescheduling and that chain ends.
        if (run != generation.get()) return
        val frame = latest.get()
        if (frame != null && claim(frameTimeNanos)) submit(frame)
        // Reschedules on every frame, even when nothing was submitted, so polling continues until
        // stop.
        schedule(run)
    }

    // Submits only when no detection is pending, or when the pending one has
    // gone unanswered for at least RESUBMIT_AFTER_NANOS.
    private fun claim(frameTimeNanos: Long): Boolean {
        // A failed CAS means a detection is pending. For example, a submit at 2.0 s blocks a frame
        // at 2.6 s, but a frame at 3.0 s is resubmitted.
        if (!inFlight.compareAndSet(false, true) &&
            frameTimeNanos - submittedAtNanos.get() < RESUBMIT_AFTER_NANOS
        ) {
            return false
        }
        submittedAtNanos.set(frameTimeNanos)
        return true
    }

    companion object {
        const val RESUBMIT_AFTER_NANOS = 1_000_000_000L
    }
}
