package me.didit.sdk.features.documentai.ui

import me.didit.sdk.features.documentai.DocumentAiFailure
import me.didit.sdk.models.session.DocumentAiDocument
import me.didit.sdk.ui.components.VfFile

/**
 * Every screen the document flow can show. Being a `sealed interface`, a `when` over
 * [DocumentAiView] must handle every phase.
 */
internal sealed interface DocumentAiView {

    /** Upload screen for [document]; [canTakePhoto] tells whether capturing a photo is offered. */
    data class Upload(val document: DocumentAiDocument, val canTakePhoto: Boolean) : DocumentAiView

    /** A file has been chosen for [document], with an optional [error] to show. */
    data class Chosen(val document: DocumentAiDocument, val file: VfFile, val error: String? = null) : DocumentAiView

    /** [file] is being sent for [document]. */
    data class Sending(val document: DocumentAiDocument, val file: VfFile) : DocumentAiView

    /** The document was rejected; carries the [rejection]. */
    data class Rejected(val rejection: DocumentAiFailure.Rejected) : DocumentAiView

    /** No tries are left for [document]. */
    data class NoTriesLeft(val document: DocumentAiDocument) : DocumentAiView

    /** [file] was not received. */
    data class NotReceived(val file: VfFile) : DocumentAiView

    /**
     * Summary across [documents]. [completed] holds the keys of the documents finished so far.
     */
    data class Documents(val documents: List<DocumentAiDocument>, val completed: Set<String>) : DocumentAiView {
        /** The first document whose key is not yet in [completed], or null when all are done. */
        val active: DocumentAiDocument? get() = documents.firstOrNull { it.documentKey !in completed }
    }
}
