/*
 * Re-chooses an institution to restore its review consent, and stores it only if the epoch and the
 * shown institution still match. If approval is still impossible or the call fails, review consent
 * is failed.
 */
package me.didit.sdk.features.bank.link

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun BankLinkCoordinator.restoreReviewConsent(
    session: BankLinkSession,
    bankId: String,
    epoch: Int,
) {
    try {
        val restored = session.chooseInstitution(bankId)
        if (epoch != sessionEpoch) return
        // Skip if the user has since moved to another institution.
        if (_ui.value.state?.detail?.institutionId != bankId) return
        _ui.update {
            it.copy(
                reviewConsent = restored.consent,
                reviewConsentFor = restored.state?.detail?.institutionId ?: bankId,
            )
        }
        if (!_ui.value.canApprove) {
            failReviewConsent()
            return
        }
        // Falls back to the current state; with neither, nothing is applied.
        val restoredState = restored.state ?: _ui.value.state ?: return
        apply(restoredState)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        if (epoch != sessionEpoch) return
        if (_ui.value.state?.detail?.institutionId != bankId) return
        failReviewConsent()
    }
}
