/*
 * Adapts BankActions into a (String) -> Unit callback that forwards each string to updateQuery.
 */
package me.didit.sdk.features.bank.ui

internal class BankActionsUpdateQuery(private val actions: BankActions) : (String) -> Unit {
    override fun invoke(it: String) = actions.updateQuery(it)
}
