package me.didit.sdk.features.signature

/** What goes on a signature placeholder: typed text in a font, or a drawing. */
sealed interface SignatureMark {
  /**
   * A mark is either typed or drawn, never both.
   */
  data class Typed(val text: String, val font: SignatureFont) : SignatureMark
  data class Drawn(val drawing: SignatureDrawing) : SignatureMark
}
