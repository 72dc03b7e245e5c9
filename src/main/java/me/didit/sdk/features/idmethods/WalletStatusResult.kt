package me.didit.sdk.features.idmethods

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.WalletProvider

/**
 * Outcome of one status poll from a running wallet session.
 */
internal sealed class WalletStatusResult {

    /** Current state of the wallet session. */
    data class Status(
        val walletVerificationId: String,
        val provider: WalletProvider,
        val outcome: WalletOutcome,
        val nextAction: WalletNextAction,
        val currentStep: String?,
        /** Whether this was an in-app flow. */
        val inApp: Boolean = false,
        /** Verification code, if any. */
        val verificationCode: String? = null,
        /** Verified identity, if any. */
        val identity: VerifiedIdentity? = null,
        /** Failure reason code, if any. */
        val failureReason: String? = null,
    ) : WalletStatusResult()

    /** Backend advanced the run to the next step. */
    data class StepAdvanced(
        val response: NextStepResponse,
        val identity: VerifiedIdentity? = null,
    ) : WalletStatusResult()
}
