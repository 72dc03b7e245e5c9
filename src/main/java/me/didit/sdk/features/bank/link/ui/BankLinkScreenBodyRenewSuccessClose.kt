/*
 * A no-argument function object that calls BankLinkCoordinator.close on every invocation, adding
 * no state or conditions of its own.
 */
package me.didit.sdk.features.bank.link.ui

import me.didit.sdk.features.bank.link.BankLinkCoordinator

@Suppress("KotlinFunctionalInterfaceSignature")
private class BankLinkScreenBodyRenewSuccessClose(
    private val coordinator: BankLinkCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.close()
    }
}
