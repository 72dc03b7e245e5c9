/*
 * A Bank Link outcome, either a Success or an Exit.
 */
package me.didit.sdk.features.bank.link

sealed class BankLinkResult {
    data class Success(val success: BankLinkSuccess) : BankLinkResult()
    data class Exit(val exit: BankLinkExit) : BankLinkResult()
}
