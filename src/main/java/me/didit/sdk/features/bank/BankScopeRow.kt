/*
 * Enumerates bank data row kinds, from holder name through income.
 */
package me.didit.sdk.features.bank

enum class BankScopeRow {
    HOLDER_NAME,
    ACCOUNT_MASKED,
    ACCOUNT_FULL,
    BALANCE,
    TRANSACTIONS,
    INCOME,
}
