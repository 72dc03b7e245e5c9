/*
 * Lists the fixed set of scenes a state widget can resolve to: outcomes, in-progress, bank,
 * signing and NFC cases.
 */
package me.didit.sdk.ui.components

/**
 * Scene a state widget resolves to.
 */
internal enum class StateScene {
    APPROVED, DECLINED, IN_REVIEW, EXPIRED, ERROR,
    PROCESSING, READING_DOCUMENT, CONSENT_DECLINED,
    BANK_NAME_MISMATCH, BANK_ACCOUNT_CLOSED, BANK_NO_HOLDER,
    BANK_CANCELLED, BANK_CONTINUED, SIGN_DECLINED,
    NFC_CARD, NFC_PASSPORT,
}
