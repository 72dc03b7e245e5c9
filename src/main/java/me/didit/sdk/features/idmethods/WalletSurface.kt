package me.didit.sdk.features.idmethods

/** Look the wallet UI renders against. */
enum class WalletSurface {
    /** Light palette. */
    LIGHT,

    /** Dark palette. */
    DARK,
}
