/*
 * Boolean flags for five bank data categories, each defaulting to false.
 */
package me.didit.sdk.features.bank

data class BankScopes(
    val ownership: Boolean = false,
    val identifiers: Boolean = false,
    val balances: Boolean = false,
    val transactions: Boolean = false,
    val income: Boolean = false,
)
