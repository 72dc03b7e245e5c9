package me.didit.sdk.features.sandbox

/**
 * Outcome of a scenario-arm call.
 *
 * - [Armed]: the scenario is scheduled.
 * - [Failed]: arming was rejected; [SandboxArmFailure] tells why.
 */
internal sealed interface SandboxArmResult {
    data object Armed : SandboxArmResult
    /**
     * Retrying only makes sense while `failure.isAlreadyStarted` is false.
     */
    data class Failed(val failure: SandboxArmFailure) : SandboxArmResult
}
