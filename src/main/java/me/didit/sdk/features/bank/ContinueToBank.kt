/*
 * Starts a bank connection, either an account-info lookup for a country or a session for a chosen
 * institution, and turns the transport's result into coordinator state. On success, a step that
 * advanced synchronously completes the coordinator. Otherwise the verification id is stored and
 * the launcher decides between opening a URL and showing an in-sheet form through _state. On
 * failure, the error code and whether a lookup was requested pick the result screen.
 */
package me.didit.sdk.features.bank

import android.util.Log
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.utils.SdkLogger

/** Start the bank session (or an account-info lookup for [lookupCountry]) and route
 *  the answer to the matching bank screen. */
internal suspend fun BankCoordinator.continueToBank(
    lookupCountry: String?, coordinator: BankCoordinator, token: String, institution: BankInstitution?,
) {
    val result = when {
        // A lookup country takes precedence over an institution when both are given. With neither,
        // nothing is requested and the function returns before the loading flag is cleared.
        lookupCountry != null ->
            coordinator.transport.startAccountLookup(token, lookupCountry, coordinator.getReturnUrl())
        institution != null -> coordinator.transport.start(token, institution, coordinator.getReturnUrl())
        else -> return   // nothing to start
    }
    // If the coroutine was cancelled while the request ran, return without touching startJob, the
    // loading flag or the screen.
    if (!currentCoroutineContext().isActive) return
    coordinator.startJob = null
    // The start request has finished — clear the loading flag.
    _state.update { it.copy(isStarting = false) }
    result.fold(
        onSuccess = { answer ->
            when (answer) {
                // Step advanced synchronously — nothing to open or poll.
                is BankAnswer.StepAdvanced -> coordinator.complete(answer.response)
                is BankAnswer.Value -> {
                    // submitFallback reads verificationId to decide whether to start polling after
                    // a failed fallback request.
                    coordinator.verificationId = answer.value.verificationId
                    when (val launcher = answer.value.launcher) {
                        // Open the bank page.
                        is BankLauncher.Redirect -> {
                            // The URL is recorded as authorizeUrl before it is opened; the Stripe
                            // branch does the same with its hosted page URL.
                            coordinator.authorizeUrl = launcher.url
                            coordinator.open(launcher.url)
                        }
                        is BankLauncher.Stripe -> {
                            val url = launcher.hostedPageUrl()
                            coordinator.authorizeUrl = url
                            coordinator.open(url)
                        }
                        // Collect account details in-sheet.
                        is BankLauncher.AccountForm -> _state.update {
                            it.copy(
                                screen = BankScreen.ACCOUNT_FORM,
                                accountFields = launcher.fields,
                                accountError = null,
                            )
                        }
                        // Collect login credentials in-sheet.
                        is BankLauncher.CredentialForm -> _state.update {
                            it.copy(
                                screen = BankScreen.CREDENTIAL_FORM,
                                credentialLaunch = true,
                                credentialFields = launcher.fields,
                                credentialError = null,
                            )
                        }
                    }
                }
            }
        },
        onFailure = { err ->
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[BankCoordinator] Bank start failed")
            val apiErr = err as? ApiException
            val code = apiErr?.errorCode
            // The lookup country is unavailable — remember it as refused and show the outage screen.
            if (lookupCountry != null && BankMethod.UNAVAILABLE_CODES.contains(code)) {
                // For example, a lookup for "DE" refused with one of BankMethod.UNAVAILABLE_CODES
                // adds "DE" here and shows the outage screen with retry and another bank offered.
                _state.update {
                    it.copy(refusedLookupCountries = it.refusedLookupCountries + lookupCountry)
                }
                coordinator.show(BankResultKind.Failure(BankFailure.OUTAGE), canRetry = true, needsAnotherBank = true, offersContinue = false, bankAttemptsLeft = true)
            } else {
                // A non-API error gives a null code. Retry is offered only when the mapped failure
                // is retryable, and another bank is never offered on this path.
                val failure = BankFailure.fromStartError(code)
                coordinator.show(BankResultKind.Failure(failure), failure.isRetryable, needsAnotherBank = false, offersContinue = false, bankAttemptsLeft = true)
            }
        },
    )
}
