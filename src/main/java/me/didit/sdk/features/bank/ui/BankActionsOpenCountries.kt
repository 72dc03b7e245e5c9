/*
 * Adapts BankActions into a () -> Unit callback that calls openCountries on each invoke.
 */
package me.didit.sdk.features.bank.ui

internal class BankActionsOpenCountries(private val actions: BankActions) : () -> Unit {
    override fun invoke() = actions.openCountries()
}
