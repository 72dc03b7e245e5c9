package me.didit.sdk.models.session

/**
 * Effective ID Lookup config of a country: whether it is offered, whether it may fall back to a
 * document, whether it needs a selfie, its attempt limit, the form fields and the consent text.
 */
data class IdLookupMethodConfig(
    val enabled: Boolean,
    val fallbackToDocument: Boolean,
    val needsSelfie: Boolean,
    val maxAttempts: Int?,
    val requestFields: List<LookupRequestField>,
    val consent: String,
) {
    companion object {
        val DISABLED = IdLookupMethodConfig(
            enabled = false,
            fallbackToDocument = false,
            needsSelfie = false,
            maxAttempts = null,
            requestFields = emptyList(),
            consent = "",
        )

        /** A missing config is [DISABLED]; absent flags count as false. */
        fun from(raw: IdLookupMethodConfigRaw?): IdLookupMethodConfig {
            if (raw == null) return DISABLED
            return IdLookupMethodConfig(
                enabled = raw.enabled == true,
                fallbackToDocument = raw.fallbackToDocument == true,
                needsSelfie = raw.needsSelfie == true,
                maxAttempts = raw.maxAttempts,
                requestFields = raw.requestFields?.map { LookupRequestField.from(it) }.orEmpty(),
                consent = raw.consent.orEmpty(),
            )
        }
    }
}
