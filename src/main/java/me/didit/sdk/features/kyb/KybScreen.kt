package me.didit.sdk.features.kyb

/** Screens of the KYB flow. */
internal enum class KybScreen {
    /**
     * Every entry must be handled in KybDrafts.leave, whose when has no else branch.
     */
    SEARCH,
    RESULTS,
    CONFIRMATION,
    MANUAL_ENTRY,
    PROCESSING,
    DOCUMENTS,
    KEY_PEOPLE_CONFIRMATION,
    SENDING_LINKS,
    ASSOCIATED_PARTIES,
}
