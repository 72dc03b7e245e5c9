/*
 * Reduces a list of rejection reason codes to a single kind.
 */
package me.didit.sdk.features.documentai

public enum class DocumentAiRejectionKind {
    FILE_TYPE,
    UNREADABLE,
    MISSING_FIELDS,
    EDITED,
    NAME,
    OTHER,

    ;

    public companion object {
        /**
         * Checks run in fixed priority, so unsupported-file plus name-mismatch gives FILE_TYPE. An
         * empty or unmatched list gives OTHER.
         */
        public fun from(reasons: List<String>): DocumentAiRejectionKind = when {
            "DOCUMENT_AI_UNSUPPORTED_FILE" in reasons -> FILE_TYPE
            "DOCUMENT_AI_UNREADABLE_DOCUMENT" in reasons -> UNREADABLE
            "DOCUMENT_AI_MISSING_REQUIRED_FIELDS" in reasons -> MISSING_FIELDS
            "DOCUMENT_AI_SUSPECTED_MANIPULATION" in reasons -> EDITED
            "DOCUMENT_AI_NAME_MISMATCH" in reasons -> NAME
            else -> OTHER
        }
    }
}
