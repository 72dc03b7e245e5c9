/*
 * Private wrapper sending chosen account tokens to the session's selectAccounts.
 */
package me.didit.sdk.features.bank.link

private suspend fun BankLinkSession.shareAccounts(tokens: List<String>): LinkSessionState = selectAccounts(tokens)
