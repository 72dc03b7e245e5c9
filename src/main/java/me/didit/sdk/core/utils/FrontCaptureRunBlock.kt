package me.didit.sdk.core.utils

import android.content.Context
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Body of `capture()`: drives [FrontCameraCapture.attempt] through `FrontCaptureRunner.run`,
 * turning a thrown attempt into a failed outcome, and after each attempt waits a bounded slice
 * of the remaining budget for pending camera opens to settle.
 */
internal class FrontCaptureRunBlock(private val context: Context) {
    suspend fun CoroutineScope.invoke(): FrontCaptureResult {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[FrontCameraCapture] capture() entered")
        }
        // Start of the capture, handed to the runner as its deadline anchor.
        val deadlineAnchorMs = SystemClock.uptimeMillis()
        // One callback thread shared by every attempt.
        val callbackThread = FrontCameraCapture.CameraCallbackThread()
        try {
            // The runner supplies each attempt's start time. The callback thread outlives
            // attempts, so opens left pending by one attempt are awaited before the runner moves
            // on.
            val loopResult = FrontCaptureRunner.run(startedAtMs = deadlineAnchorMs) { attemptStartMs ->
                val raw = runCatching { FrontCameraCapture.attempt(context, attemptStartMs, callbackThread) }
                    .getOrElse {
                        if (it is CancellationException) throw it
                        // attempt() threw instead of returning a failure: log it and turn it into a
                        // failed outcome so one bad attempt can't crash the capture.
                        if (SdkLogger.isEnabled) {
                            Log.e("DiditSDK", "[FrontCameraCapture] Attempt threw: ${it.message}")
                        }
                        FrontCameraCapture.AttemptOutcome(null, FrontCameraCapture.classify(it))
                    }
                // Elapsed time is counted from this attempt's start, not from deadlineAnchorMs.
                val remainingMs = FrontCameraCapturePolicy.remainingBudgetMs(SystemClock.uptimeMillis() - attemptStartMs)
                // Wait at most 1 s, and never past the remaining budget, for pending camera opens
                // to settle; false if they didn't.
                val quiesced = callbackThread.awaitOpensSettled(minOf(1000L, remainingMs))
                // The settle result travels with the attempt's frame and failure.
                FrontCaptureAttemptOutcome(raw.bitmap, raw.failure, quiesced)
            }
            return FrontCaptureResult(loopResult.frame, loopResult.failure, loopResult.attempts, loopResult.elapsedMs)
        } finally {
            // Stop the callback thread however the run ends.
            callbackThread.shutdown()
        }
    }
}
