package me.didit.sdk.core.utils

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.delay

/**
 * Runs the front-camera capture loop for one session.
 *
 * The retry control flow takes its clock, sleep and attempt as parameters, so it can be driven
 * with a scripted attempt function and a virtual `now`/`sleep`.
 *
 * The pacing parameters default to `SystemClock.uptimeMillis()` and coroutine `delay`.
 */
internal object FrontCaptureRunner {

    /**
     * Run the loop.
     *
     * [attempt] performs exactly one capture attempt, receives [startedAtMs], and must return
     * that attempt's own [FrontCaptureAttemptOutcome]: in particular `teardownComplete` must
     * reflect the teardown of THAT attempt, not a stale value from an earlier one. Any frame it
     * yields ends the loop.
     *
     * [sleep] receives the delay before a retried attempt.
     */
    suspend fun <T> run(
        startedAtMs: Long,
        now: () -> Long = { SystemClock.uptimeMillis() },
        sleep: suspend (Long) -> Unit = { ms -> if (ms > 0) delay(ms) },
        attempt: suspend (startedAtMs: Long) -> FrontCaptureAttemptOutcome<T>,
    ): FrontCaptureLoopResult<T> {
        // Counts attempts made so far; it starts at 1 because the first attempt runs before the
        // loop, and it becomes the reported attempts count.
        var n = 1
        var outcome = attempt(startedAtMs)

        while (true) {
            val frame = outcome.frame
            if (frame != null) {
                val elapsed = now() - startedAtMs
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[FrontCameraCapture] Captured on attempt $n after ${elapsed}ms")
                }
                return FrontCaptureLoopResult(frame = frame, failure = null, attempts = n, elapsedMs = elapsed)
            }

            // An outcome with neither a frame nor a failure is reported as UNEXPECTED_EXCEPTION,
            // so a give-up always carries a failure.
            val failure = outcome.failure ?: FrontCaptureFailure.UNEXPECTED_EXCEPTION
            // Measured from the session's startedAtMs, not this attempt's start, so it includes
            // earlier attempts and sleeps; the retry budget is therefore total time.
            val elapsed = now() - startedAtMs

            // Never retry while the previous attempt's camera client is still open, whatever
            // the failure was.
            when {
                // Checked before shouldRetry, so even a retryable failure ends the loop while
                // teardown is incomplete.
                !outcome.teardownComplete -> {
                    if (SdkLogger.isEnabled) {
                        Log.w(
                            "DiditSDK",
                            "[FrontCameraCapture] Not retrying after attempt $n: the previous " +
                                "camera client is still open",
                        )
                    }
                    return exhausted(n, startedAtMs, now, failure)
                }

                FrontCameraCapturePolicy.shouldRetry(
                    failure = failure,
                    attemptsMade = n,
                    elapsedMs = elapsed,
                ) -> {
                    // Based on the attempts used so far, before n is incremented.
                    val retryDelay = FrontCameraCapturePolicy.retryDelayMs(n)
                    if (SdkLogger.isEnabled) {
                        Log.w(
                            "DiditSDK",
                            "[FrontCameraCapture] Attempt $n failed (${failure.wireValue}); " +
                                "retrying in ${retryDelay}ms",
                        )
                    }
                    sleep(retryDelay)
                    // Incremented after the sleep and before the call, so logs and the result
                    // credit the attempt that produced the outcome.
                    n += 1
                    // Every attempt gets the same original startedAtMs.
                    outcome = attempt(startedAtMs)
                }

                else -> return exhausted(n, startedAtMs, now, failure)
            }
        }
    }

    private fun <T> exhausted(
        attempts: Int,
        startedAtMs: Long,
        now: () -> Long,
        failure: FrontCaptureFailure,
    ): FrontCaptureLoopResult<T> {
        val elapsed = now() - startedAtMs
        if (SdkLogger.isEnabled) {
            Log.e(
                "DiditSDK",
                "[FrontCameraCapture] Gave up after $attempts attempt(s) in ${elapsed}ms: " +
                    failure.wireValue,
            )
        }
        return FrontCaptureLoopResult(
            frame = null,
            failure = failure,
            attempts = attempts,
            elapsedMs = elapsed,
        )
    }
}
