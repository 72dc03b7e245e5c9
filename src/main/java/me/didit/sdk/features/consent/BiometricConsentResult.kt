package me.didit.sdk.features.consent

import me.didit.sdk.models.NextStepResponse

/**
 * connection is true only when StepRecovery classifies the submit error as a connection failure.
 */
sealed interface BiometricConsentResult {
    /** The consent was recorded as given; the flow continues. */
    data object Given : BiometricConsentResult

    /** The flow ended, by a decline or because the session already finished. */
    data class Ended(val next: NextStepResponse) : BiometricConsentResult

    /** The consent could not be recorded; [connection] tells whether the connection failed. */
    data class Failed(val connection: Boolean) : BiometricConsentResult
}
