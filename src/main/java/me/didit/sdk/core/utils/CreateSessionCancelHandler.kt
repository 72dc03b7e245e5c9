package me.didit.sdk.core.utils

import java.util.concurrent.atomic.AtomicBoolean

/** Cancellation handler for session creation: marks the wait as [abandoned]. */
internal class CreateSessionCancelHandler(
    private val abandoned: AtomicBoolean,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Runs whether cause is null or not. The atomic flag lets other threads see the
        // abandonment.
        abandoned.set(true)
    }
}
