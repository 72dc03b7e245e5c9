/*
 * Turns the Play Integrity request into a suspending call. It builds a request carrying the nonce,
 * then suspends until the returned task succeeds with the token or fails. A failure is wrapped in
 * an AppAttestException.
 */
package expo.modules.appattestmodule

import com.google.android.play.core.integrity.IntegrityTokenRequest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun AppAttestModule.awaitIntegrityToken(nonce: String): String {
    return suspendCancellableCoroutine { continuation ->
        val integrityTokenRequest = IntegrityTokenRequest.builder()
            .setNonce(nonce)
            .build()

        // Without an IntegrityManager, which is unset before OnCreate or without a React context,
        // the call fails at once. Otherwise the chain yields a Task, so the elvis branch is not
        // taken.
        integrityManager?.requestIntegrityToken(integrityTokenRequest)
            ?.addOnSuccessListener { response ->
                continuation.resume(response.token())
            }
            ?.addOnFailureListener { exception ->
                continuation.resumeWithException(AppAttestException("Failed to get integrity token: ${exception.message}"))
            }
            ?: continuation.resumeWithException(AppAttestException("IntegrityManager not initialized"))
    }
}
