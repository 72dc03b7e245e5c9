/*
 * Turns a Play services Task into a suspending call that returns the task's result or throws its
 * failure.
 */
@file:JvmName("PlayIntegrityTokenSourceKt")

package me.didit.sdk.core.appcheck

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Suspends until the [Task] completes; a cancelled task fails with [TaskCancelledException].
 */
internal suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { result -> continuation.resume(result) }
    addOnFailureListener { error -> continuation.resumeWithException(error) }
    // Cancellation is raised as TaskCancelledException, which requestToken maps to
    // provider_error:cancelled instead of a generic failure.
    addOnCanceledListener {
        continuation.resumeWithException(TaskCancelledException())
    }
}
