package me.didit.sdk.models

/** UI component an analytics event comes from; [value] is sent as `component`. */
enum class SessionEventComponent {
    PRIMARY_BUTTON,
    SECONDARY_BUTTON,
    BACK_BUTTON,
    SELECT_CODE_METHOD,
    DOCUMENT_CAMERA,
    DOCUMENT_UPLOAD_INPUT,
    FACE_CAMERA,
    POA_UPLOAD_INPUT,
    OFFLINE_NOTICE;

    val value: String get() = name
}
