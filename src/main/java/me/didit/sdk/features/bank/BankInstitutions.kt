/*
 * Pairs the full bank list with a separate popular list.
 */
package me.didit.sdk.features.bank

data class BankInstitutions(
    val institutions: List<BankInstitution>,
    val popular: List<BankInstitution>,
)
