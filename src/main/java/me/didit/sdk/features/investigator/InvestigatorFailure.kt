package me.didit.sdk.features.investigator

/** Error vocabulary of the investigator flow. */
enum class InvestigatorFailure {
    /**
     * Error kinds for the flow; text and photo input errors are reported separately.
     */
    UNAVAILABLE,
    REJECTED,
    INVALID_TEXT,
    INVALID_PHOTO,
    FAILED,
}
