package me.didit.sdk.models.session

/**
 * A document the Document AI step asks for: its upload key, title and description, the fields
 * extracted from it, and the file types it accepts.
 */
data class DocumentAiDocument(
    val documentKey: String,
    val title: String,
    val description: String,
    val fields: List<DocumentAiDocumentRaw.Field>,
    val allowedFileTypes: List<String>,
) {
    companion object {
        /** A missing or blank title falls back to the key; other missing values become empty. */
        fun from(raw: List<DocumentAiDocumentRaw>): List<DocumentAiDocument> = raw.map {
            DocumentAiDocument(
                documentKey = it.documentKey,
                title = it.title?.takeIf { t -> t.isNotBlank() } ?: it.documentKey,
                description = it.description.orEmpty(),
                fields = it.fields.orEmpty(),
                allowedFileTypes = it.allowedFileTypes.orEmpty(),
            )
        }
    }
}
