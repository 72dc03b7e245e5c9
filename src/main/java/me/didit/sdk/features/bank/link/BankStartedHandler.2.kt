package me.didit.sdk.features.bank.link

/**
 * Exposes handleBankStarted as a function value taking the start answer.
 */
private fun BankLinkCoordinator.bankStartedHandler(): (LinkStartAnswer) -> Unit = ::handleBankStarted
