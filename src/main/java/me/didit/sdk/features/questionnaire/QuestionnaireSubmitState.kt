package me.didit.sdk.features.questionnaire

/**
 * Where a questionnaire submit stands, as the screen shows it.
 */
enum class QuestionnaireSubmitState {
    /** The form is shown (nothing pending, or a plain error to retry). */
    IDLE,

    /** A failed submit is being checked against the session's current step. */
    CHECKING,

    /** The submit did not reach the server; the user can send it again. */
    NOT_RECEIVED,

    /** The questionnaire is no longer available for this session. */
    UNAVAILABLE,
}
