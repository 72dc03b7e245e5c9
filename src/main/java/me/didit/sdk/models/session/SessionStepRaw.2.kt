package me.didit.sdk.models.session

/**
 * Header the SDK sends on a step submission, carrying the submission's key.
 */
internal const val IDEMPOTENCY_KEY_HEADER: String = "Idempotency-Key"

/**
 * Reconcile a fresh read of the session (its [lastSubmission]) against the
 * [key] a step submission was stamped with. A matching `accepted` / `rejected`
 * means the server already answered. See [SubmissionVerdict].
 */
internal fun LastSubmission?.verdictFor(key: String): SubmissionVerdict =
    when {
        // Nothing recorded.
        this?.id == null -> SubmissionVerdict.UNKNOWN
        // The record belongs to a different submission.
        id != key -> SubmissionVerdict.UNKNOWN
        // Genuinely in flight: the server took the request but hasn't answered.
        outcome == "processing" -> SubmissionVerdict.PROCESSING
        // A matching `failed` record maps to NOT_RECEIVED. This check, like `processing`, must
        // stay above the unrecognised-outcome guard, or both would fall through to UNKNOWN.
        outcome == "failed" -> SubmissionVerdict.NOT_RECEIVED
        // Any outcome we don't recognise: refuse to act on it rather than guess.
        outcome != "accepted" && outcome != "rejected" -> SubmissionVerdict.UNKNOWN
        else -> SubmissionVerdict.ANSWERED
    }
