/*
 * Renders BankMark for a bank institution that may be null, as a composable callable.
 */
package me.didit.sdk.features.bank.ui

import androidx.compose.runtime.Composable
import me.didit.sdk.features.bank.BankInstitution

/**
 * A null bank gives an empty name and a null logoUrl.
 */
internal class BankReceiptMarkContent(private val bank: BankInstitution?) {
    @Composable
    operator fun invoke() =
        BankMark(name = bank?.name.orEmpty(), logoUrl = bank?.logoUrl)
}
