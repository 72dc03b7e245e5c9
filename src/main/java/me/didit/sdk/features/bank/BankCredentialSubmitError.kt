package me.didit.sdk.features.bank

/** Outcomes of a failed credential submission (invalid_credentials
 *  is reported as a generic failure). */
internal sealed class BankCredentialSubmitError {
    /**
     * Field and reason are null when the body omits them or the reason is unrecognised.
     */
    class Invalid(val field: String?, val reason: BankAccountProblem?) : BankCredentialSubmitError()
    object Conflict : BankCredentialSubmitError()
    class Failed : BankCredentialSubmitError()
}
