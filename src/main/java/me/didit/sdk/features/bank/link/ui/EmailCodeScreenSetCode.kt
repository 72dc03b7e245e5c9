/*
 * Wraps BankLinkCoordinator.setCode as a (String) -> Unit, handing each entered code string
 * unchanged to the coordinator.
 */
package me.didit.sdk.features.bank.link.ui

import me.didit.sdk.features.bank.link.BankLinkCoordinator

@Suppress("KotlinFunctionalInterfaceSignature")
private class EmailCodeScreenSetCode(
    private val coordinator: BankLinkCoordinator,
) : (String) -> Unit {
    override fun invoke(code: String) {
        coordinator.setCode(code)
    }
}
