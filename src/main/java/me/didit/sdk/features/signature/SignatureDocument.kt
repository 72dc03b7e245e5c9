package me.didit.sdk.features.signature

/** A document being signed. */
data class SignatureDocument(
    val id: String,
    val title: String,
    /** Number of pages. */
    val pages: Int,
    /** Whether the signer has already consented. */
    val consented: Boolean,
    /** Input fields the signer completes before signing. */
    val fields: List<SignatureFormField> = emptyList(),
    /** Whether the document was supplied as a Word file. */
    val fromWord: Boolean = false,
    /** SHA-256 of the document, if known. */
    val sha256: String? = null,
)
