package me.didit.sdk.core.utils

/**
 * The result of one attempt.
 *
 * [frame] is generic; in production it is the decoded
 * [android.graphics.Bitmap] (or null).
 *
 * [teardownComplete] is `false` when this attempt's clean teardown timed out.
 */
class FrontCaptureAttemptOutcome<out T>(
    val frame: T?,
    val failure: FrontCaptureFailure?,
    val teardownComplete: Boolean = true,
)
