package me.didit.sdk.core.utils

/**
 * The final outcome of the capture retry loop.
 */
data class FrontCaptureLoopResult<T>(
    val frame: T?,
    val failure: FrontCaptureFailure?,
    val attempts: Int,
    val elapsedMs: Long,
)
