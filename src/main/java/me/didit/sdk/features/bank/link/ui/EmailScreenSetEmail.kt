/*
 * Wraps BankLinkCoordinator.setEmail as a (String) -> Unit, forwarding each email string unchanged
 * to the coordinator on every invocation.
 */
package me.didit.sdk.features.bank.link.ui

import me.didit.sdk.features.bank.link.BankLinkCoordinator

@Suppress("KotlinFunctionalInterfaceSignature")
private class EmailScreenSetEmail(
    private val coordinator: BankLinkCoordinator,
) : (String) -> Unit {
    override fun invoke(email: String) {
        coordinator.setEmail(email)
    }
}
