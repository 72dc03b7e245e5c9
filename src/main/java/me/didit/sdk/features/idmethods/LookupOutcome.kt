package me.didit.sdk.features.idmethods

/** Outcome of an ID Lookup attempt; anything unrecognised maps to [PROVIDER_ERROR]. */
enum class LookupOutcome { MATCH, PARTIAL_MATCH, NO_MATCH, PROVIDER_ERROR;
    /**
     * Exact, case-sensitive match; null, empty or unknown strings become PROVIDER_ERROR.
     */
    companion object { fun from(value: String?) = when (value) { "match" -> MATCH; "partial_match" -> PARTIAL_MATCH; "no_match" -> NO_MATCH; else -> PROVIDER_ERROR } } }
