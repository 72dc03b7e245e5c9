package me.didit.sdk.features.bank.link

/**
 * Analytics event names of the bank-link session, each with its wire value.
 */
enum class BankLinkEventName(val wire: String) {
    /**
     * The wire value is the name the analytics event carries. Renaming a constant keeps it, but
     * changing the wire string changes the event name.
     */
    OPENED("opened"),
    CONSENT_SHOWN("consent_shown"),
    CONSENT_ACCEPTED("consent_accepted"),
    INSTITUTION_SELECTED("institution_selected"),
    BANK_REDIRECT("bank_redirect"),
    BANK_RETURNED("bank_returned"),
    ACCOUNTS_SELECTED("accounts_selected"),
    SUCCESS("success"),
    EXIT("exit"),
    ERROR("error"),
}
