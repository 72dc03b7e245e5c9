package me.didit.sdk.features.bank

import me.didit.sdk.models.NextStepResponse

/**
 * The next step of the bank flow.
 */
sealed class BankStatusStep {

    /** No new step yet. */
    object KeepWaiting : BankStatusStep()

    data class EnterCredentials(val fields: List<BankCredentialField>) : BankStatusStep()

    data class ChooseAccount(val accounts: List<BankAccountOption>) : BankStatusStep()

    /** Manual account entry. */
    data class EnterAccount(val fields: List<BankAccountField>) : BankStatusStep()

    /**
     * Asks for the amounts of the deposits sent to the account.
     */
    data class EnterAmounts(val deposits: BankMicrodeposits) : BankStatusStep()

    /**
     * Asks the user to confirm the account holder's name.
     */
    data class ConfirmHolder(val names: BankCloseMatch) : BankStatusStep()

    /** A result screen. */
    data class Show(val kind: BankResultKind, val canRetry: Boolean) : BankStatusStep()

    /**
     * Terminal step: the bank flow ends here and carries [response].
     */
    data class Complete(val response: NextStepResponse) : BankStatusStep()
}
