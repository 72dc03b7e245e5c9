package me.didit.sdk.features.idmethods.ui

/** The visual state artwork is rendered for. */
internal enum class ArtworkState {
    /** Interactive, can be pressed. */
    ACTIVE,

    /** Interactive, currently being pressed. */
    PRESSED,

    /** Not interactive. */
    DISABLED,
}
