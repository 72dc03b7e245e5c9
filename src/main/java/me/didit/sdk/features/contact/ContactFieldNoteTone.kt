package me.didit.sdk.features.contact

/** The tones a [ContactFieldScreenScaffold] note can be shown in. */
enum class ContactFieldNoteTone {
    ERROR,
    WARNING,
}
