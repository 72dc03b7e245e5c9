package me.didit.sdk.features.signature

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The signature and initials of one adoption, in progress.
 */
class SignatureAdoptDraft {

  /** `null` as long as the signer has not chosen a mode. */
  var drawing: Boolean? by mutableStateOf(null)
  var font: SignatureFont? by mutableStateOf(null)

  /** The signature, as the strokes the pad captured. */
  val signature = mutableStateListOf<List<SignaturePoint>>()

  /** The initials, as the strokes the pad captured. */
  val initials = mutableStateListOf<List<SignaturePoint>>()

  /**
   * Stays null until a mark has been captured.
   */
  var signatureAspect: Float? by mutableStateOf(null)
  var initialsAspect: Float? by mutableStateOf(null)

  /**
   * Returns every field to its initial state, so the same draft can hold a fresh adoption.
   */
  fun clear() {
    drawing = null
    font = null
    signature.clear()
    initials.clear()
    signatureAspect = null
    initialsAspect = null
  }
}
