package me.didit.sdk.features.signature

/** Stored value for a single field — text, a checkbox state or a drawn mark. */
sealed interface SignatureFieldValue {
    data class Text(val text: String?) : SignatureFieldValue
    data class Checked(val checked: Boolean) : SignatureFieldValue
    /**
     * The nullable mark lets a mark field hold a value without a drawing.
     */
    data class Mark(val mark: SignatureMark?) : SignatureFieldValue
}
