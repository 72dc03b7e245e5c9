/*
 * Private wrapper passing an address to the session's email call.
 */
package me.didit.sdk.features.bank.link

private suspend fun BankLinkSession.submitEmail(address: String): LinkSessionState = email(address)
