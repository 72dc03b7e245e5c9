package me.didit.sdk.features.contact

/** The tones a problem notice can be shown in. */
enum class ContactProblemTone {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal and compareTo results.
     */
    WARNING,

    NEUTRAL,

    CAMERA,
}
