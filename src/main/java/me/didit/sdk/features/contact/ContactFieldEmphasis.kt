package me.didit.sdk.features.contact

/** How a [ContactFieldScreenScaffold] shows its note. */
enum class ContactFieldEmphasis {
    /** A tinted panel above the body. */
    Banner,

    /** A caption line under the body. */
    Note,
}
