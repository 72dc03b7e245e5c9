/*
 * Turns document AI rejections into UI outcomes. An outcome is a message, a retryable rejection
 * with its kind, missing fields and tries left, exhausted tries with the step to move to, or not
 * received. The response-level from picks the next step. It then passes a nested rejection to the
 * rejection-level from, or builds a one-reason rejection from a code field.
 */
package me.didit.sdk.features.documentai

import me.didit.sdk.models.session.DocumentAiRejectedResponse
import me.didit.sdk.models.session.DocumentAiRejection
import me.didit.sdk.models.session.SessionCurrentStep

public sealed interface DocumentAiFailure {
    public data class Message(
        public val text: String,
    ) : DocumentAiFailure
    public data class Rejected(
        public val kind: DocumentAiRejectionKind,
        public val missingFields: List<String> = emptyList(),
        public val triesLeft: Int? = null,
        public val message: String? = null,
    ) : DocumentAiFailure
    public data class NoTriesLeft(
        public val nextStep: SessionCurrentStep,
    ) : DocumentAiFailure
    public data object NotReceived : DocumentAiFailure

    public companion object {
        /**
         * Any one exhaustion signal gives NoTriesLeft: canRetry false, retriesLeft at 0 or below,
         * or the max-attempts reason. A null retriesLeft on its own stays retryable.
         */
        public fun from(
            rejection: DocumentAiRejection,
            nextStep: SessionCurrentStep,
        ): DocumentAiFailure = if (
            rejection.canRetry == false ||
            (rejection.retriesLeft != null && rejection.retriesLeft <= 0) ||
            "DOCUMENT_AI_MAX_ATTEMPTS_EXCEEDED" in rejection.reasons.orEmpty()
        ) {
            NoTriesLeft(nextStep)
        } else {
            Rejected(
                kind = DocumentAiRejectionKind.from(rejection.reasons.orEmpty()),
                missingFields = rejection.missingFields.orEmpty(),
                triesLeft = rejection.retriesLeft,
            )
        }

        public fun from(response: DocumentAiRejectedResponse): DocumentAiFailure? {
            // A missing or UNKNOWN next step falls back to DOCUMENT_AI.
            val step = response.nextStep?.let { SessionCurrentStep.from(it) }
                ?.takeUnless { it == SessionCurrentStep.UNKNOWN }
                ?: SessionCurrentStep.DOCUMENT_AI
            response.rejection?.let { rejection ->
                return from(rejection, step)
            }
            // Uses the first non-null of code, error, detail and message, and returns null when
            // all are absent.
            val code = response.code ?: response.error ?: response.detail ?: response.message ?: return null
            val kind = DocumentAiRejectionKind.from(listOf(code))
            // For example, DOCUMENT_AI_NAME_MISMATCH maps to NAME and becomes a retryable
            // Rejected. An unmapped code gives null unless it is the max-attempts code, which
            // becomes NoTriesLeft.
            val known = kind != DocumentAiRejectionKind.OTHER ||
                code == "DOCUMENT_AI_MAX_ATTEMPTS_EXCEEDED"
            return if (known) from(DocumentAiRejection(reasons = listOf(code)), step) else null
        }
    }
}
