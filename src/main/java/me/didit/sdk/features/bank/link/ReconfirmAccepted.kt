/*
 * Private wrapper passing the accepted flag to the session's reconfirm call.
 */
package me.didit.sdk.features.bank.link

private suspend fun BankLinkSession.reconfirmAccepted(accepted: Boolean): LinkSessionState = reconfirm(accepted)
