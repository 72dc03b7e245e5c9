package me.didit.sdk.features.signature

/**
 * Loading state of the document; once ready, it is pinned to its [sha256] digest.
 */
internal sealed interface SignaturePdfState {
  data object Loading : SignaturePdfState
  /**
   * A plain class, so two Ready states are equal only when they are the same instance.
   */
  class Ready(val pages: SignaturePages, val sha256: String) : SignaturePdfState
  data object Failed : SignaturePdfState
}
