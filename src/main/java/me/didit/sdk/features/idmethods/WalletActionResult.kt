package me.didit.sdk.features.idmethods

import me.didit.sdk.models.NextStepResponse

/** Typed outcome of a wallet action. */
internal sealed class WalletActionResult {
    /** A sub-action's direct answer. */
    data class Answer(val completed: Boolean, val verificationCode: String?) : WalletActionResult()

    /** An action that advanced the session to the next step. */
    data class StepAdvanced(val response: NextStepResponse) : WalletActionResult()
}
