/*
 * Wraps BankLinkCoordinator.loadAccounts as a no-argument function object, so every invocation
 * asks the coordinator to load accounts.
 */
package me.didit.sdk.features.bank.link.ui

import me.didit.sdk.features.bank.link.BankLinkCoordinator

@Suppress("KotlinFunctionalInterfaceSignature")
private class AccountsScreenLoadAccounts(
    private val coordinator: BankLinkCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.loadAccounts()
    }
}
