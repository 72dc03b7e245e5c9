package me.didit.sdk.features.document.components

import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType

/**
 * The chosen document type and country, optional actions to choose another document, change the
 * country or upload instead, and the list of other document types.
 */
public data class DocumentFlow(
    val documentType: DocumentType? = null,
    val country: Country? = null,
    val chooseAnother: (() -> Unit)? = null,
    val changeCountry: (() -> Unit)? = null,
    val uploadInstead: (() -> Unit)? = null,
    val otherDocuments: List<DocumentType> = emptyList(),
)
