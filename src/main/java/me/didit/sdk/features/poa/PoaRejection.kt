package me.didit.sdk.features.poa

/** A rejected POA upload: its `code` plus the details used to pick the copy. */
internal data class PoaRejection(
    val code: String,
    val maxAgeMonths: Int? = null,
    val printedExpiration: Boolean = false,
) {
    /**
     * Worked out from code on every read; it is not stored.
     */
    val kind: PoaRejectionKind
        get() = PoaRejectionKind.from(code)
}
