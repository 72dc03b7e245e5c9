package me.didit.sdk.models

/** Kind of an analytics event; [value] is sent as `event_type`. */
enum class SessionEventType {
    STEP_RENDERED,
    BUTTON_CLICKED,
    FORM_SUBMITTED,
    FILE_UPLOADED,
    ATTEMPT_FAILED,
    LOG;

    val value: String get() = name
}
