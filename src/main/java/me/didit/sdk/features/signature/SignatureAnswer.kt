package me.didit.sdk.features.signature

import me.didit.sdk.models.NextStepResponse

/**
 * What a call of the signature sheet comes back with.
 */
public sealed class SignatureAnswer {

  /** The next-step response the flow advanced with. */
  public data class StepAdvanced(val response: NextStepResponse) : SignatureAnswer()

  /** A signature attempt, with its receipt. */
  public data class Attempt(val receipt: SignatureReceipt) : SignatureAnswer()
}
