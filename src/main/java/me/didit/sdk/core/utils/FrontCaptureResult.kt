package me.didit.sdk.core.utils

import android.graphics.Bitmap

/**
 * Outcome of one front camera capture call.
 *
 * [bitmap] is non-null on success; [failure] explains a missing bitmap.
 *
 * [attempts] is 1 when the first attempt succeeded and more when retries ran,
 * [elapsedMs] is the wall time the call took.
 */
data class FrontCaptureResult(
    val bitmap: Bitmap?,
    val failure: FrontCaptureFailure?,
    val attempts: Int,
    val elapsedMs: Long,
) {
    /** True when an image arrived even though the first attempt failed. */
    val recoveredAfterRetry: Boolean get() = bitmap != null && attempts > 1

    /** The coarse code for the error-reporting path, even for a null [failure]. */
    val reportedErrorCode: String get() = (failure ?: FrontCaptureFailure.UNEXPECTED_EXCEPTION).reportedErrorCode
}
