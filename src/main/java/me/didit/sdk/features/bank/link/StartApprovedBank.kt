/*
 * Private wrapper starting the bank flow for an id via bankStart.
 */
package me.didit.sdk.features.bank.link

private suspend fun BankLinkSession.startApprovedBank(id: String): LinkStartAnswer = bankStart(id)
