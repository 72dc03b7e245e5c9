package me.didit.sdk.features.poa.ui

import me.didit.sdk.features.poa.PoaRejection
import me.didit.sdk.ui.components.VfFile

/** The views of the Proof of Address flow. */
internal sealed interface PoaView {
    /** Shows a single page. */
    data class Page(val page: PoaPage) : PoaView

    /** A file has been chosen, with an optional error. */
    data class Chosen(
        val page: PoaPage,
        val file: VfFile,
        val error: String? = null,
    ) : PoaView

    /** The chosen file is being sent; `sent` tells whether sending finished. */
    data class Sending(
        val page: PoaPage,
        val file: VfFile,
        val sent: Boolean,
    ) : PoaView

    /** The file was not received. */
    data class NotReceived(val file: VfFile) : PoaView

    /** The document was rejected. */
    data class Rejected(
        val page: PoaPage,
        val rejection: PoaRejection,
    ) : PoaView
}
