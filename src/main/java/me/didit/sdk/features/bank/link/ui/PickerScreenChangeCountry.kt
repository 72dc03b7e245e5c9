/*
 * Wraps BankLinkCoordinator.changeCountry as a no-argument function object, calling it once per
 * invocation with no arguments or checks.
 */
package me.didit.sdk.features.bank.link.ui

import me.didit.sdk.features.bank.link.BankLinkCoordinator

@Suppress("KotlinFunctionalInterfaceSignature")
private class PickerScreenChangeCountry(
    private val coordinator: BankLinkCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.changeCountry()
    }
}
