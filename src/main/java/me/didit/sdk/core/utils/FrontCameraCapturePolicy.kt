package me.didit.sdk.core.utils

/**
 * The single source for constants and rules used by the front camera
 * capture.
 */
object FrontCameraCapturePolicy {
    /** Hard budget for a whole call, including every attempt and backoff. */
    const val TOTAL_BUDGET_MS = 8_000L

    /** Maximum number of capture attempts on a call. */
    const val MAX_ATTEMPTS = 3

    /** Backoff before attempts 2 and 3. */
    private val BACKOFF_MS = longArrayOf(250L, 750L)

    /** Timeout for opening the camera. */
    const val OPEN_TIMEOUT_MS = 3_000L

    /** Timeout for configuring the capture session. */
    const val SESSION_CONFIGURE_TIMEOUT_MS = 3_000L

    /** Timeout for one still capture to deliver an image. */
    const val CAPTURE_TIMEOUT_MS = 3_000L

    /**
     * How long to wait for the clean teardown (session close, camera close,
     * handler thread quit) before giving up on it.
     */
    const val TEARDOWN_WAIT_MS = 1_000L

    /** Grace period for abandoned camera callbacks after teardown. */
    const val ABANDONED_CALLBACK_GRACE_MS = 5_000L

    /**
     * A retry is only worth attempting when at least this much budget remains;
     * below it the stages would be squeezed past usefulness.
     */
    const val MIN_REMAINING_BUDGET_FOR_RETRY_MS = 1_500L

    /**
     * Whether this failure may be retried. Permission, missing hardware,
     * camera-service and output-size failures are not retried.
     */
    fun isRetryable(failure: FrontCaptureFailure): Boolean =
        when (failure) {
            // These reflect permission, service or hardware state that another attempt within the
            // same call would meet again, so a retry would only spend budget.
            FrontCaptureFailure.NO_CAMERA_PERMISSION,
            FrontCaptureFailure.CAMERA_SERVICE_UNAVAILABLE,
            FrontCaptureFailure.NO_FRONT_CAMERA,
            FrontCaptureFailure.NO_JPEG_OUTPUT_SIZE,
            -> false

            // The when lists every constant with no else branch, so a new FrontCaptureFailure will
            // not compile until it is sorted into one of the two groups.
            FrontCaptureFailure.CAMERA_OPEN_TIMEOUT,
            FrontCaptureFailure.CAMERA_OPEN_DISCONNECTED,
            FrontCaptureFailure.CAMERA_OPEN_ERROR,
            FrontCaptureFailure.CAMERA_ENUMERATION_FAILED,
            FrontCaptureFailure.SESSION_CONFIGURE_TIMEOUT,
            FrontCaptureFailure.SESSION_CONFIGURE_FAILED,
            FrontCaptureFailure.CAPTURE_TIMEOUT,
            FrontCaptureFailure.CAPTURE_FAILED,
            FrontCaptureFailure.NO_IMAGE_DELIVERED,
            FrontCaptureFailure.IMAGE_DECODE_FAILED,
            FrontCaptureFailure.CAMERA_ACCESS_EXCEPTION,
            FrontCaptureFailure.UNEXPECTED_EXCEPTION,
            -> true
        }

    /**
     * Whether another attempt should run after [attemptsMade] whose latest
     * [failure] took [elapsedMs] of the call so far:
     * - the failure is retryable,
     * - the attempt cap was not reached, and
     * - enough budget remains that the retry is not hopeless.
     */
    fun shouldRetry(
        failure: FrontCaptureFailure,
        attemptsMade: Int,
        elapsedMs: Long,
    ): Boolean {
        // A non-retryable failure stops the loop whatever the attempt count or remaining budget.
        if (!isRetryable(failure)) return false
        // With MAX_ATTEMPTS at 3, a call makes at most two retries, after backoffs of 250 and then
        // 750 ms.
        if (attemptsMade >= MAX_ATTEMPTS) return false
        // Example: elapsed 6_600 leaves 1_400, below 1_500, so no retry; elapsed 6_500 leaves
        // exactly 1_500 and retries.
        return remainingBudgetMs(elapsedMs) >= MIN_REMAINING_BUDGET_FOR_RETRY_MS
    }

    /**
     * Backoff before the next attempt; attempts past the table reuse its
     * last entry.
     *
     * @param attemptsMade Attempts already completed (1 before the first retry).
     */
    fun retryDelayMs(attemptsMade: Int): Long =
        BACKOFF_MS.getOrElse((attemptsMade - 1).coerceAtLeast(0)) { BACKOFF_MS.last() }

    /** Time left before [TOTAL_BUDGET_MS] is exhausted; never negative. */
    fun remainingBudgetMs(elapsedMs: Long): Long = (TOTAL_BUDGET_MS - elapsedMs).coerceAtLeast(0L)

    /**
     * Timeout for one stage inside the attempt: the stage's own ceiling capped
     * by what remains of the total budget, so a slow first stage cannot leave
     * no time for the rest.
     */
    fun stageTimeoutMs(
        stageBudgetMs: Long,
        elapsedMs: Long,
    ): Long = minOf(stageBudgetMs, remainingBudgetMs(elapsedMs))

    /**
     * What a lens scan that found no usable lens should report. With
     * [someCharacteristicsUnreadable] it is an enumeration failure, which is
     * retryable; otherwise no front camera was found.
     */
    fun emptyLensScanFailure(someCharacteristicsUnreadable: Boolean): FrontCaptureFailure =
        if (someCharacteristicsUnreadable) {
            // Unreadable characteristics may have hidden a front lens, so this result stays
            // retryable.
            FrontCaptureFailure.CAMERA_ENUMERATION_FAILED
        } else {
            // Every lens was read and none qualified; this ends the call, since NO_FRONT_CAMERA is
            // not retryable.
            FrontCaptureFailure.NO_FRONT_CAMERA
        }
}
