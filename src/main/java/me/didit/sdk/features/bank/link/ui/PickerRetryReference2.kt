/*
 * Behaves like PickerRetryReference: a zero-argument function that forwards each call to the given
 * coordinator's retry.
 */
package me.didit.sdk.features.bank.link.ui

import me.didit.sdk.features.bank.link.BankLinkCoordinator

/**
 * Second picker "Retry" action → [BankLinkCoordinator.retryInstitutions].
 */
internal class PickerRetryReference2(
    private val coordinator: BankLinkCoordinator,
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        coordinator.retryInstitutions()
    }
}
