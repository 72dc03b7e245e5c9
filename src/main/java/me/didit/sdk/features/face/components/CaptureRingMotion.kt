package me.didit.sdk.features.face.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import me.didit.sdk.features.face.capture.CaptureProgress
import kotlin.math.abs
import kotlin.math.exp

/** Motion state for the capture-progress ring.
 *
 *    - [shown]: eases toward [target] with exp(-dt/τ), so the chase depends on real elapsed time
 *      rather than on the frame rate or the size of the jump.
 *    - [takenForMs]: time elapsed since the TAKEN phase began, or null outside it.
 *
 *  [tick] keeps looping only while there is motion left to animate, and [shown] snaps to
 *  [target] under reduced motion. */
internal class CaptureRingMotion {

    var shown: Float by mutableFloatStateOf(0f); private set

    private var target = 0f

    var takenForMs: Float? by mutableStateOf(null); private set

    var phase: CaptureProgress.Phase by mutableStateOf(CaptureProgress.Phase.IDLE); private set

    private var lastFrameNanos: Long? = null

    /** Store the latest gate state; returns whether a motion loop should (re)start. */
    fun follow(state: CaptureProgress.State): Boolean {
        phase = state.phase
        target = state.value.toFloat()
        // Entering TAKEN starts the hold timer at 0, staying in TAKEN keeps the running count, and
        // any other phase clears it to null.
        takenForMs = if (state.phase == CaptureProgress.Phase.TAKEN) takenForMs ?: 0f else null
        // A resume (PAUSED -> anything) must not integrate the gap as one giant dt.
        if (state.phase == CaptureProgress.Phase.PAUSED) lastFrameNanos = null
        return state.phase != CaptureProgress.Phase.PAUSED
    }

    /** Advance one frame by the real frame delta. Returns whether to keep animating. */
    fun tick(frameNanos: Long, reducesMotion: Boolean): Boolean {
        val previous = lastFrameNanos
        // The first frame after a start or a resume gets dt 0, so the ring does not jump.
        val dtMs = if (previous == null) 0f else (frameNanos - previous) / 1_000_000f

        // With a τ of 80 ms, a 16 ms frame closes 1 - exp(-0.2), about 18%, of the remaining gap.
        shown = if (reducesMotion) target
        else shown + (target - shown) * (1f - exp(-dtMs / SMOOTH_TAU_MS))
        // The exponential never lands exactly, so this snap within 0.002 is what lets `shown ==
        // target` hold and the loop settle.
        if (abs(target - shown) < SNAP_EPSILON) shown = target

        takenForMs = takenForMs?.plus(dtMs)

        // Settled once the ring has reached its target and, unless motion is reduced,
        // the hold after TAKEN has run out.
        val settled = shown == target &&
            (reducesMotion || takenForMs.let { it ?: Float.MAX_VALUE } > HOLD_AFTER_TAKEN_MS)
        // Clearing this on settle makes the next loop's first tick start from dt 0.
        lastFrameNanos = if (settled) null else frameNanos
        return !settled
    }

    companion object {
        /** Chase time-constant. */
        private const val SMOOTH_TAU_MS = 80f
        private const val SNAP_EPSILON = 0.002f
        private const val HOLD_AFTER_TAKEN_MS = 320f
    }
}
