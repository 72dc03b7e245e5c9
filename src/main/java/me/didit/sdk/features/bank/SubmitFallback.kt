package me.didit.sdk.features.bank

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import me.didit.sdk.core.network.ApiException

/** Submit a fallback-method request.
 *
 *  [request] performs the actual call, invoked with [token]. A handled answer ends
 *  the flow, any other answer starts polling; a failure records the error. */
internal suspend fun CoroutineScope.submitFallback(
    request: suspend (String) -> Result<BankAnswer<BankStatus>>, token: String,
    coordinator: BankCoordinator, method: String,
) {
    val result = request(token)
    // Cleared before the outcome is handled, so both branches see the submit as finished.
    coordinator.actionJob = null
    coordinator._state.update { it.copy(isSubmitting = false) }
    result.fold(
        onSuccess = { answer ->
            if (!coordinator.handle(answer)) coordinator.startPolling()
        },
        onFailure = { err ->
            val apiErr = err as? ApiException
            val code = apiErr?.errorCode
            val fromBack = code in BankMethod.UNAVAILABLE_CODES || code == "fallback_requires_paid_attempt"
                || apiErr?.statusCode == 404
            // A 4xx other than 408 is not transient; a network failure, 5xx or 408 is.
            val transient = apiErr == null ||
                (apiErr.statusCode !in 400..499 || apiErr.statusCode == 408)
            // Drop the requested method from this country's picker when the backend
            // reports it as unavailable.
            val errCode = when {
                // A backend-unavailable answer overrides any error code the response carried.
                fromBack -> "method_not_available"
                apiErr?.errorCode != null -> apiErr.errorCode
                // A 4xx without an error code becomes validation_failed. A 5xx without one becomes
                // request_failed.
                apiErr != null && apiErr.statusCode in 400..499 -> "validation_failed"
                else -> "request_failed"
            }
            coordinator._state.update {
                // The fallbackCountry entry is written even when nothing is added.
                it.copy(
                    refusedMethods = it.refusedMethods +
                        (it.fallbackCountry to (it.refusedMethods[it.fallbackCountry].orEmpty() +
                            listOfNotNull(if (fromBack) method else null))),
                    fallbackError = errCode,
                    // Only a transient failure before a verification exists is retried.
                    submissionUncertain = transient && coordinator.verificationId == null,
                )
            }
            if (coordinator.verificationId != null) coordinator.startPolling()
            // A 401 or 403 means the session credential is no longer valid.
            if (apiErr?.statusCode == 401 || apiErr?.statusCode == 403) coordinator.onError?.invoke()
        },
    )
}
