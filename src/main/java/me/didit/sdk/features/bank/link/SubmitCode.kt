/*
 * Private wrapper verifying an email code through the session's verifyEmail.
 */
package me.didit.sdk.features.bank.link

private suspend fun BankLinkSession.submitCode(code: String): LinkSessionState = verifyEmail(code)
