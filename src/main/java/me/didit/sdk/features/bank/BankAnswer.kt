package me.didit.sdk.features.bank

import me.didit.sdk.models.NextStepResponse

/**
 * A bank call's answer: either the bank payload itself, or the workflow's next step when the
 * backend already moved the session on.
 */
sealed class BankAnswer<out T> {
    data class Value<out T>(val value: T) : BankAnswer<T>()

    /** The 200 carried the generic next-step envelope instead of bank data. */
    data class StepAdvanced(val response: NextStepResponse) : BankAnswer<Nothing>()
}
