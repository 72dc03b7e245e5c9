/*
 * Adapts a coordinator into a callback that forwards each bank-start answer to its
 * handleBankStarted method.
 */
package me.didit.sdk.features.bank.link

internal class BankStartedHandler(
    private val coordinator: BankLinkCoordinator,
) : (LinkStartAnswer) -> Unit {
    override fun invoke(answer: LinkStartAnswer) = coordinator.handleBankStarted(answer)
}

private fun BankLinkCoordinator.bankStartedHandler(): (LinkStartAnswer) -> Unit = ::handleBankStarted
