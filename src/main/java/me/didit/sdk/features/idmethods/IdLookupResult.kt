package me.didit.sdk.features.idmethods

import me.didit.sdk.models.NextStepResponse

/**
 * One answered ID Lookup attempt.
 *
 * @param nextStepName The session step name the answer points to, if any.
 * @param nextStep The step to continue with when the answer carried one.
 */
data class IdLookupResult(
    val verificationId: String?,
    val outcome: LookupOutcome,
    val nextAction: LookupNextAction,
    val attemptsUsed: Int?,
    val maxAttempts: Int?,
    val nextStepName: String?,
    val nextStep: NextStepResponse?,
)
