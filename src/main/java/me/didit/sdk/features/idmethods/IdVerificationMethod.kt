package me.didit.sdk.features.idmethods

/** The ID-verification methods that can be offered on a session. */
enum class IdVerificationMethod {
    /** Camera document capture. */
    DOCUMENT,

    /** ID Lookup against registries. */
    ID_LOOKUP,

    /** Wallet submission. */
    WALLET
}
