/*
 * The screens the bank flow can be in, from loading through continued.
 */
package me.didit.sdk.features.bank

internal enum class BankScreen {
    LOADING,
    INTRO,
    PICKER,
    COUNTRY,
    CONSENT,
    ACCOUNTS,
    CLOSE_MATCH,
    MICRODEPOSIT,
    AMOUNTS,
    STATEMENT,
    ACCOUNT_FORM,
    ACCOUNT_CONFIRM,
    CREDENTIAL_FORM,
    WAITING,
    RESULT,
    NO_ROUTE,
    OTHER_WAYS,
    CONTINUED,
}
