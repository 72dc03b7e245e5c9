package me.didit.sdk.features.signature

/**
 * How the signer adopted their mark.
 */
public sealed interface SignatureAdoption {

  /** A drawn adoption: the signature and the initials. */
  public data class Drawn(
    val signature: SignatureDrawing?,
    val initials: SignatureDrawing?,
  ) : SignatureAdoption

  /** A typed adoption: the chosen handwriting font. */
  public data class Typed(
    val font: SignatureFont,
  ) : SignatureAdoption
}
