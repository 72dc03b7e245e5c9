/*
 * A stateless function object that calls stop on whichever BankCoordinator it is given.
 */
package me.didit.sdk.features.bank.ui

import me.didit.sdk.features.bank.BankCoordinator

internal object BankCoordinatorStop : (BankCoordinator) -> Unit {
    override fun invoke(it: BankCoordinator) = it.stop()
}
