/*
 * Wraps BankLinkCoordinator.resendCode as a no-argument function object; every invocation makes
 * exactly one resendCode call on the coordinator.
 */
package me.didit.sdk.features.bank.link.ui

import me.didit.sdk.features.bank.link.BankLinkCoordinator

@Suppress("KotlinFunctionalInterfaceSignature")
private class EmailCodeScreenResendCode(
    private val coordinator: BankLinkCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.resendCode()
    }
}
