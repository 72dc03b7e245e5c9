package me.didit.sdk.features.poa

/**
 * Maps a PoA rejection code to the category whose localized header / explanation / suggestion the screen
 * shows. Any unmapped code falls through to [OTHER].
 */
internal enum class PoaRejectionKind {
    /** Not an acceptable document type. */
    NOT_ACCEPTED,

    /** No readable address information was found. */
    NO_ADDRESS,

    /** Document is in an unsupported language. */
    LANGUAGE,

    /** Document was issued for a different country/region. */
    COUNTRY,

    /** Name on the document doesn't match the identity. */
    NAME,

    /** Photo / scan is of too poor quality to read. */
    UNREADABLE,

    /** Document date is older than the allowed maximum. */
    TOO_OLD,

    /** Uncategorized — generic fallback. */
    OTHER;

    companion object {
        /**
         * Matching ignores case because Kotlin's uppercase() is locale-invariant, so
         * "poa_document_expired" maps to TOO_OLD. Several codes can share one kind. Unknown or
         * empty codes yield OTHER, so the screen always has copy to show.
         */
        fun from(code: String): PoaRejectionKind = when (code.uppercase()) {
            "POA_DOCUMENT_NOT_SUPPORTED", "POA_DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION", "INVALID_DOCUMENT_TYPE" ->
                NOT_ACCEPTED
            "MISSING_ADDRESS_INFORMATION" -> NO_ADDRESS
            "UNSUPPORTED_DOCUMENT_LANGUAGE" -> LANGUAGE
            "POA_COUNTRY_MISMATCH_WITH_PROVIDED" -> COUNTRY
            "NAME_MISMATCH_WITH_PROVIDED" -> NAME
            "DOCUMENT_UNREADABLE", "POOR_DOCUMENT_QUALITY" -> UNREADABLE
            "POA_DOCUMENT_EXPIRED" -> TOO_OLD
            else -> OTHER
        }
    }
}
