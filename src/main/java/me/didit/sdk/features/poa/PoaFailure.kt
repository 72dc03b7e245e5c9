package me.didit.sdk.features.poa

/**
 * The POA step's single-attempt outcome — why the step ends. [Message] shows
 * the carried reason; [Rejected] carries the structured rejection body.
 */
internal sealed interface PoaFailure {

    /** A failure described by a message text. */
    data class Message(val text: String) : PoaFailure

    /** The "Document not received" copy. */
    data object NotReceived : PoaFailure

    /** A rejected upload. */
    data class Rejected(val rejection: PoaRejection) : PoaFailure
}
