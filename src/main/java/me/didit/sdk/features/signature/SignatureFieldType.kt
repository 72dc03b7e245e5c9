package me.didit.sdk.features.signature

/** Supported field types with their wire names. */
enum class SignatureFieldType(val wire: String) {
    /**
     * Only these two constants satisfy isMark; adding another mark type needs isMark updated too.
     */
    SIGNATURE("signature"),
    INITIALS("initials"),
    FULL_NAME("full_name"),
    DATE_SIGNED("date_signed"),
    TEXT("text"),
    DATE("date"),
    CHECKBOX("checkbox"),
    EMAIL("email"),
    DATA("data");

    /** `true` for `signature` and `initials`. */
    fun isMark(): Boolean = this == SIGNATURE || this == INITIALS
}
