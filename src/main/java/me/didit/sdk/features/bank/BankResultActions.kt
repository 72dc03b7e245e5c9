/*
 * Flags for the follow-up actions a bank result offers, plus two derived rules.
 */
package me.didit.sdk.features.bank

data class BankResultActions(
    val canContinue: Boolean = false,
    val retrySameBank: Boolean = false,
    val chooseAnotherBank: Boolean = false,
    val skip: Boolean = false,
    val unreachable: Boolean = false,
) {
    val listsFallbacks: Boolean get() = unreachable || (!retrySameBank && !chooseAnotherBank)
    /**
     * True only when continuing is unavailable and either skip or the fallback list applies.
     */
    val continuesWithoutBank: Boolean get() = !canContinue && (skip || listsFallbacks)
}
