/*
 * Wraps BankLinkCoordinator.close as a no-argument function object; every invocation forwards
 * straight to the coordinator's close with no checks.
 */
package me.didit.sdk.features.bank.link.ui

import me.didit.sdk.features.bank.link.BankLinkCoordinator

@Suppress("KotlinFunctionalInterfaceSignature")
private class BankLinkScreenBodySuccessClose(
    private val coordinator: BankLinkCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.close()
    }
}
