/*
 * Completes the coordinator's session from a wallet status's current step and decline flag.
 */
package me.didit.sdk.features.idmethods

internal suspend fun IdMethodsCoordinator.handleWalletStatusFinish(
    status: WalletStatusResult,
    declined: Boolean,
) {
    // status must be a WalletStatusResult.Status, or the cast throws.
    completeFromSession((status as WalletStatusResult.Status).currentStep, declined)
}
