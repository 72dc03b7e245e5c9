/*
 * Closed set of bank outcomes, where any failure wraps a BankFailure value.
 */
package me.didit.sdk.features.bank

sealed class BankResultKind {
    object Verified : BankResultKind()
    object Connected : BankResultKind()
    object NoMatch : BankResultKind()
    object NoIdentity : BankResultKind()
    object LoginRefused : BankResultKind()
    data class Failure(val failure: BankFailure) : BankResultKind()

    val retryNeedsAnotherBank: Boolean
        get() = this == NoIdentity || this == Failure(BankFailure.UNSUPPORTED)

    val revealsMatch: Boolean
        get() = this !is Failure && this != LoginRefused
}
