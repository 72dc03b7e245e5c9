package me.didit.sdk

/**
 * The outcome reported back to the host when the verification flow finishes.
 *
 * - [Completed] carries the [SessionData] of the finished session.
 * - [Failed] carries the [VerificationError] and, when present, the [SessionData].
 * - [Cancelled] carries no error; the [SessionData] is `null` when no session
 *   had been created.
 */
sealed class VerificationResult {
    /**
     * The flow completed.
     *
     * @param session The completed session data, including the final status.
     */
    data class Completed(val session: SessionData) : VerificationResult()

    /**
     * The flow finished with an error.
     *
     * @param error What went wrong.
     * @param session The session data, or `null` if no session had been created yet.
     */
    data class Failed(
        val error: VerificationError,
        val session: SessionData?
    ) : VerificationResult()

    /**
     * The user left the flow. Carries no error.
     *
     * @param session The latest known session data, or `null` if the user left
     *                before a session was created.
     */
    data class Cancelled(val session: SessionData?) : VerificationResult()
}
