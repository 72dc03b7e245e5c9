package me.didit.sdk.features.signature

import me.didit.sdk.DiditSdk

/** Carries the current receipt's adoption over to the fresh one when both have the same id. */
internal fun keepAdoption(fresh: SignatureReceipt, current: SignatureReceipt?): SignatureReceipt =
    if (current?.adoption != null && current.id == fresh.id) fresh.copy(adoption = current.adoption) else fresh

/** Opens the signed documents' PDF bytes as drawable pages. */
internal class SignatureCoordinator {

    /** The pages of the PDF in [bytes]. This suspends, so call it only from a coroutine. */
    suspend fun openPdf(bytes: ByteArray): SignaturePages = openWithPlatform(bytes)

    companion object {
        /**
         * Opens [bytes] with the platform PDF renderer; throws [IllegalStateException] when the SDK
         * has no context or the renderer can't draw the document.
         */
        suspend fun openWithPlatform(bytes: ByteArray): SignaturePages {
            val context = DiditSdk.applicationContext ?: error("The SDK has no context")
            return PdfRendererPages.open(context, bytes) ?: error("The document could not be opened")
        }
    }
}
