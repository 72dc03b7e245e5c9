package me.didit.sdk.features.signature

/**
 * Everything the signature sheet can ask of its controller.
 *
 * Every member has a no-op default, so an implementation only ever overrides what it actually
 * answers.
 */
public interface SignatureActions {
  /**
   * Adopt and decline each come as an open/dismiss pair.
   */
  public fun openAdopt() {}
  public fun dismissAdopt() {}
  public fun openDecline() {}
  public fun dismissDecline() {}
  public fun decline() {}
  public fun signSimple() {}
  /**
   * Both flags are handed to the implementation as given. By default nothing checks them.
   */
  public fun signDocument(readToEnd: Boolean, consent: Boolean) {}
  public fun signWithCode() {}
  public fun lastCodeExpired() {}
  public fun resendCode() {}
  public fun backFromCode() {}
  /**
   * The entered code is passed unchanged to the implementation.
   */
  public fun submitCode(code: String) {}
  public fun clearCodeError() {}
  public fun adopt(adoption: SignatureAdoption) {}
  public fun editField(id: String, text: String) {}
  public fun editSignerName(text: String) {}
  public fun selectField(id: String) {}
  public fun toggleField(id: String) {}
  public fun nextField() {}
  public fun moveField(step: Int) {}
  public fun retry() {}

  /** The in-progress adoption, if any. */
  public val adoptDraft: SignatureAdoptDraft?
    get() = null

  /**
   * These navigation defaults do nothing, so the sheet stays where it is unless an implementation
   * overrides them.
   */
  public fun continueToNextStep() {}

  public fun backFromSummary() {}

  public fun setFinalConsent(agreed: Boolean) {}

  public fun backFromReview() {}

  public fun reviewAgain() {}

  /** Opens one document's review, by its index. */
  public fun openDocument(index: Int) {}

  public fun startReview() {}

  public fun retryDocument() {}
}
