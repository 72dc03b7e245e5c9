package me.didit.sdk.models.session

/** Settings of one proof-of-address subtype: whether it is accepted and its maximum age. */
data class PoaSubtypeConfig(
    val enabled: Boolean,
    val maxAgeMonths: Int?,
) {
    companion object {
        /** Only an explicit `enabled: false` disables the subtype. */
        fun from(raw: CountryPoaDocumentsRaw.Details) =
            PoaSubtypeConfig(enabled = raw.enabled != false, maxAgeMonths = raw.maxAgeMonths)
    }
}
