/*
 * Declares the callback set that the bank screens call for user actions. Each method has an empty
 * default body, so an implementation overrides only the actions its own screens raise, and calls
 * to the others return without effect.
 */
package me.didit.sdk.features.bank.ui

import me.didit.sdk.features.bank.BankDepositInput
import me.didit.sdk.features.bank.BankInstitution
import me.didit.sdk.features.bank.BankStatement

/** Callbacks for the bank screens; every action does nothing unless overridden. */
internal interface BankActions {
    fun updateQuery(query: String) {}

    /**
     * The account arrives as a map of string keys to string values, not as a typed model.
     */
    fun reviewAccount(account: Map<String, String>) {}

    fun confirmAccount() {}

    fun editAccount() {}

    fun selectCountry(code: String) {}

    fun confirmHolder(confirmed: Boolean) {}

    fun continueToBank() {}

    fun cancelAccountCheck() {}

    fun openCountries() {}

    fun goToPicker() {}

    fun sendDeposits(input: BankDepositInput) {}

    fun leaveAccountForm() {}

    fun select(institution: BankInstitution) {}

    fun goToIntro() {}

    fun openFallback(method: String) {}

    fun uploadStatement(statement: BankStatement) {}

    fun leaveFallback() {}

    fun openOtherWays() {}

    fun backToPicker() {}

    fun retrySameBank() {}

    fun leaveOtherWays() {}

    /**
     * Credentials are passed as field-name to value pairs, so one signature fits whatever fields a
     * bank's form collects.
     */
    fun submitCredentials(credentials: Map<String, String>) {}

    fun selectAccount(accountId: String) {}

    fun goBackFromAccounts() {}

    fun continueAfterResult() {}

    fun skip() {}

    fun openAccountLookup() {}

    fun retrySearch() {}

    fun loadSuggestions() {}

    fun submitAccount() {}

    /**
     * Both amounts are passed as the raw entered strings, with no parsing done here.
     */
    fun confirmAmounts(first: String, second: String) {}
}
