/*
 * Adapts BankActions into a plain () -> Unit callback that calls goToPicker.
 */
package me.didit.sdk.features.bank.ui

internal class BankActionsGoToPicker(private val actions: BankActions) : () -> Unit {
    override fun invoke() = actions.goToPicker()
}
