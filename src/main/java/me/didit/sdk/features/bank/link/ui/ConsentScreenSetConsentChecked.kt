/*
 * Wraps BankLinkCoordinator.setConsentChecked as a (Boolean) -> Unit, passing each checked value
 * straight through to the coordinator.
 */
package me.didit.sdk.features.bank.link.ui

import me.didit.sdk.features.bank.link.BankLinkCoordinator

@Suppress("KotlinFunctionalInterfaceSignature")
private class ConsentScreenSetConsentChecked(
    private val coordinator: BankLinkCoordinator,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        coordinator.setConsentChecked(checked)
    }
}
