package me.didit.sdk.features.bank

/** Outcomes of a failed account submission. */
internal sealed class BankAccountSubmitError {
    /** The API refused [field] (null when it names none) for [reason] (null when unrecognised). */
    data class Invalid(val field: String?, val reason: BankAccountProblem?) : BankAccountSubmitError()

    /** The verification already moved on. */
    object Conflict : BankAccountSubmitError()

    /** Any other failure; each instance is distinct, so a repeat shows again. */
    class Failed : BankAccountSubmitError()
}
