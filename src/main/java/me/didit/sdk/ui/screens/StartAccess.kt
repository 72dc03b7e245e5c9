package me.didit.sdk.ui.screens

/** The state of starting a session. */
internal sealed class StartAccess {
    /** The session could not be started, for the given [failure]. */
    data class CouldNotStart(val failure: StartFailure = StartFailure.NETWORK) : StartAccess()

    /**
     * A start is in progress. It carries no data.
     */
    data object Starting : StartAccess()

    /** No tries left until [resetsAtMs]. */
    data class TriesUsedUp(val resetsAtMs: Long) : StartAccess()
}
