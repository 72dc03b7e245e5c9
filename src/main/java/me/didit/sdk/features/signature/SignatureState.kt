package me.didit.sdk.features.signature

/**
 * State of the signer flow.
 */
internal data class SignatureState(
    val screen: SignatureScreen = SignatureScreen.LOADING,
    val receipt: SignatureReceipt? = null,
    /** Index of the document shown on the document screen. */
    val documentIndex: Int = 0,
    val pdf: SignaturePdfState = SignaturePdfState.Loading,
    val codeError: SignatureCodeError? = null,
    /** Set while a request is in flight. */
    val busy: Boolean = false,
    /** Id of the field being edited, if any. */
    val activeField: String? = null,
    /** Working field text, keyed by field id. */
    val drafts: Map<String, String> = emptyMap(),
    val fieldError: SignatureFieldError? = null,
    /** Whether the panel listing unfilled fields is shown. */
    val showMissing: Boolean = false,
    /** Field values, keyed by field id. */
    val marks: Map<String, SignatureMark> = emptyMap(),
    /** Field images, keyed by field id. */
    val images: Map<String, ByteArray> = emptyMap(),
    /** True while the adopt call is in flight. */
    val adopting: Boolean = false,
    /** True while the decline call is in flight. */
    val declining: Boolean = false,
    /** Whether the final consent has been given. */
    val finalConsent: Boolean = false,
    val fullName: String = "",
    val signIssue: SignatureSignIssue? = null,
    val sendIssue: SignatureSendIssue? = null,
    /** True while the code check is in flight. */
    val checkingCode: Boolean = false,
) {
    /**
     * Null when there is no receipt or when documentIndex falls outside the list, since getOrNull
     * never throws; with two documents, index 2 yields null.
     */
    val document: SignatureDocument?
        get() = receipt?.documents?.getOrNull(documentIndex)

    /**
     * Looks only in the current document, so a field id from another document gives null; if ids
     * repeat, the first match wins.
     */
    val field: SignatureFormField?
        get() = document?.fields?.firstOrNull { it.id == activeField }
}
