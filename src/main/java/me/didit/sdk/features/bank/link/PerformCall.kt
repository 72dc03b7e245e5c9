/*
 * Runs one session call and, if the epoch still matches, clears the busy flag and applies the
 * result or maps the failure to an action error.
 */
package me.didit.sdk.features.bank.link

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun BankLinkCoordinator.performCall(
    call: suspend (BankLinkSession) -> Any?,
    session: BankLinkSession,
    epoch: Int,
    onSuccess: (Any?) -> Unit,
) {
    try {
        val result = call(session)
        // A changed epoch means a newer session has replaced this one, so the stale result is
        // dropped.
        if (epoch != sessionEpoch) return
        _ui.update { it.copy(isBusy = false) }
        if (result is LinkSessionState) apply(result)
        pollAfterWrite()
        onSuccess(result)
    } catch (cancellation: CancellationException) {
        // Rethrown so that cancellation is not reported as an error.
        throw cancellation
    } catch (failure: BankLinkException) {
        if (epoch != sessionEpoch) return
        _ui.update { it.copy(isBusy = false) }
        applyActionError(failure)
    } catch (failure: Exception) {
        if (epoch != sessionEpoch) return
        _ui.update { it.copy(isBusy = false) }
        applyActionError(BankLinkException.NETWORK)
    }
}
