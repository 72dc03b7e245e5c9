package me.didit.sdk.features.sandbox

/**
 * Diagnosis of a failed scenario-arm call, carrying the backend's own message when
 * one could be read.
 */
internal data class SandboxArmFailure(
    val isAlreadyStarted: Boolean,
    /** Backend message; null when no JSON reason could be read. */
    val reason: String?,
) {
    /** Retrying only makes sense while the session has not started yet. */
    val canRetry: Boolean get() = !isAlreadyStarted
}
