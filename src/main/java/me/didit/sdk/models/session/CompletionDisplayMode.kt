package me.didit.sdk.models.session

/**
 * What the final screen shows: the session's decision, or only that it was submitted.
 */
enum class CompletionDisplayMode(val value: String) {
    DECISION("decision"),
    SUBMITTED("submitted");

    companion object {
        /** A null or unrecognised value falls back to [DECISION]. */
        fun from(value: String?): CompletionDisplayMode = entries.firstOrNull { it.value == value } ?: DECISION
    }
}
