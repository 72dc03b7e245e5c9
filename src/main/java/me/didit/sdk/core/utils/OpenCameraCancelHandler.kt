package me.didit.sdk.core.utils

import java.util.concurrent.atomic.AtomicBoolean

internal class OpenCameraCancelHandler(
    private val abandoned: AtomicBoolean,
) : (Throwable?) -> Unit {
    /**
     * The exception argument is ignored, whether it is null or not.
     */
    override fun invoke(exception: Throwable?) {
        // Cancellation marks the open attempt as abandoned.
        abandoned.set(true)
    }
}
