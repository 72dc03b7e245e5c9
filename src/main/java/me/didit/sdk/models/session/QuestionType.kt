package me.didit.sdk.models.session

/**
 * Questionnaire element type; [value] is the API `element_type` string.
 */
enum class QuestionType(val value: String) {
    SHORT_TEXT("short_text"),
    LONG_TEXT("long_text"),
    EMAIL("email"),
    NUMBER("number"),
    SINGLE_CHOICE("single_choice"),
    MULTIPLE_CHOICE("multiple_choice"),
    DROPDOWN("dropdown"),
    CONSENT("consent"),
    PHONE("phone"),
    DATE_PICKER("date_picker"),
    TIME("time"),
    COUNTRY("country"),
    ADDRESS("address"),
    IMAGE("image"),
    FILE_UPLOAD("file_upload"),
    PARAGRAPH("paragraph"),
    SEPARATOR("separator"),
    HEADING("heading"),
    SECTION_HEADER("section_header");

    /** True for items that only display content and take no answer. */
    val isDisplayOnly: Boolean
        get() = this == PARAGRAPH || this == SEPARATOR || this == HEADING || this == SECTION_HEADER

    companion object {
        /** Matches the API string ignoring case; null for unknown types. */
        fun from(value: String?): QuestionType? =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
