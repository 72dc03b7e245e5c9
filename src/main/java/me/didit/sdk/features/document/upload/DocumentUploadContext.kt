package me.didit.sdk.features.document.upload

import me.didit.sdk.models.DocumentType

/** Document type + country pair used for a document upload. */
data class DocumentUploadContext(
        val documentType: DocumentType,
        val countryCode: String,
) {
    data class Resolution(
            val context: DocumentUploadContext?,
            val missingFields: List<String>,
    )

    /**
     * Walks the override → session-default chain on each axis independently, so consumer
     * code that only supplies one of `{DocumentType, Country}` still produces a valid
     * context when the session defaults cover the gap.
     */
    companion object {
        fun resolve(
                documentType: DocumentType?,
                countryCode: String?,
                sessionDocumentType: DocumentType?,
                sessionCountryCode: String?,
        ): Resolution {
            val resolvedType = documentType ?: sessionDocumentType
            // Country falls back when the override is null or empty, e.g. ("", "ES") gives "ES";
            // the type falls back only on null.
            val resolvedCountry = listOf(countryCode, sessionCountryCode).firstOrNull { !it.isNullOrEmpty() }
            val context =
                    if (resolvedType != null && resolvedCountry != null) {
                        DocumentUploadContext(
                                documentType = resolvedType,
                                countryCode = resolvedCountry,
                        )
                    } else null
            // Holds one key per unresolved axis and is empty exactly when `context` is non-null.
            val missing =
                    listOfNotNull(
                            if (resolvedType == null) "document_type" else null,
                            if (resolvedCountry == null) "country" else null,
                    )
            return Resolution(context, missing)
        }
    }
}
