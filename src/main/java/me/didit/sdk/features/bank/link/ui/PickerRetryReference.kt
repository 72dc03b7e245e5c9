/*
 * Lets UI code hold the coordinator's retry as an ordinary zero-argument lambda.
 */
package me.didit.sdk.features.bank.link.ui

import me.didit.sdk.features.bank.link.BankLinkCoordinator

/**
 * Picker "Retry" action → [BankLinkCoordinator.retryInstitutions].
 */
internal class PickerRetryReference(
    private val coordinator: BankLinkCoordinator,
) : kotlin.jvm.functions.Function0<Unit> {
    /**
     * Every call is forwarded with no guard, so repeated taps each retry.
     */
    override fun invoke() {
        coordinator.retryInstitutions()
    }
}
