package me.didit.sdk.models.session

/** Verdict of reconciling a session's [LastSubmission] against a step just stamped with one. */
internal enum class SubmissionVerdict {
    /** The matching submission is recorded as `failed`. */
    NOT_RECEIVED,

    /** The backend is still handling it. */
    PROCESSING,

    /** The backend already accepted or rejected it. */
    ANSWERED,

    /** No matching record, or an outcome that isn't recognised. */
    UNKNOWN,
}
