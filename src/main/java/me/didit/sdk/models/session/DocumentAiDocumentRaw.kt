package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** One document requested by the Document AI step, as received. */
data class DocumentAiDocumentRaw(
    @SerializedName("document_key") val documentKey: String,
    @SerializedName("title") val title: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("fields") val fields: List<Field>? = null,
    @SerializedName("allowed_file_types") val allowedFileTypes: List<String>? = null,
) {
    /** A field extracted from the document. */
    data class Field(@SerializedName("name") val name: String)
}
