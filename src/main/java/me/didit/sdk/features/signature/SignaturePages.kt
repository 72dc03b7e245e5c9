package me.didit.sdk.features.signature

import androidx.compose.ui.graphics.ImageBitmap
import java.io.Closeable

/**
 * One open document and its page sizes. Closed when no longer needed.
 */
internal interface SignaturePages : Closeable {
  /** Per-page aspect ratios, in page order. */
  val aspects: List<Float>

  /** Rasterize [index] to roughly [widthPx] wide. */
  suspend fun render(index: Int, widthPx: Int): ImageBitmap?
}
