package me.didit.sdk.features.signature

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.didit.sdk.core.utils.SdkLogger

/**
 * [SignaturePages] rendered with the platform [PdfRenderer]: one [ImageBitmap] per page.
 *
 * Documents the viewer cannot handle make [open] return null.
 *
 * The renderer is NOT thread-safe: every page stream runs under the renderer monitor.
 */
internal class PdfRendererPages private constructor(
  /** Kept open for the lifetime of the renderer — closed on [close]. */
  private val descriptor: ParcelFileDescriptor,
  private val renderer: PdfRenderer,
) : SignaturePages {

  /** Width / height per page. */
  override val aspects: List<Float>

  /**
   * Read and written only while holding the renderer monitor. Once true, render returns null for
   * every page.
   */
  private var closed = false

  init {
    // Measured once at construction, opening and closing each page in turn, because PdfRenderer
    // allows only one open page at a time.
    aspects = (0 until renderer.pageCount).map { index ->
      val (width, height) = renderer.openPage(index).use { it.width to it.height }
      // A zero height would make an infinite aspect, so such pages use the portrait A4 ratio
      // (210/297 ≈ 0.707) instead.
      if (height > 0) width.toFloat() / height else A4_PORTRAIT
    }
  }

  override suspend fun render(index: Int, widthPx: Int): ImageBitmap? =
    withContext(Dispatchers.IO) {
      synchronized(renderer) {
        // Checked inside the lock, so a concurrent close cannot slip in between the check and the
        // drawing.
        if (closed || index !in aspects.indices || widthPx <= 0) return@withContext null
        // Any failure becomes null, except coroutine cancellation, which is rethrown.
        runCatching {
          // Bitmap height follows the page aspect: widthPx 1000 on an A4 page gives 1000 / 0.707 ≈
          // 1414 px. It is never below 1.
          renderer.openPage(index).use { page ->
            val bitmap = Bitmap.createBitmap(
              widthPx,
              (widthPx / aspects[index]).toInt().coerceAtLeast(1),
              Bitmap.Config.ARGB_8888,
            ).apply { eraseColor(Color.WHITE) }
            // The bitmap was filled white first, so areas the page leaves transparent show as
            // paper.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bitmap.asImageBitmap()
          }
        }.onFailure { error ->
          if (error is kotlinx.coroutines.CancellationException) throw error
          if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[SignaturePdf] Page ${index + 1} could not be drawn: ${error.message}")
          }
        }.getOrNull()
      }
    }

  /**
   * Idempotent. The renderer is closed before the descriptor it reads from.
   */
  override fun close() = synchronized(renderer) {
    if (!closed) {
      closed = true
      renderer.close()
      descriptor.close()
    }
  }

  companion object {

    /** Opens the raw bytes, or `null` if the viewer cannot draw the document. */
    suspend fun open(context: Context, bytes: ByteArray): SignaturePages? =
      withContext(Dispatchers.IO) {
        // PdfRenderer reads from a file descriptor, so the bytes go through a cache file.
        val file = File(context.cacheDir, "didit-signature-${UUID.randomUUID()}.pdf")
        // Written to a unique cache file, which the finally block deletes on every path.
        try {
          file.writeBytes(bytes)
          val descriptor = ParcelFileDescriptor.open(
            file,
            ParcelFileDescriptor.MODE_READ_ONLY,
          )
          var renderer: PdfRenderer? = null
          try {
            renderer = PdfRenderer(descriptor)
            val pages = PdfRendererPages(descriptor, renderer)
            // A document with no pages is closed here and reported as null.
            if (pages.aspects.isEmpty()) {
              pages.close()
              null
            } else pages
          } catch (error: Throwable) {
            // Until the pages object exists, nothing else owns the renderer or the descriptor, so
            // both are closed here. The outer catch then logs the error and returns null.
            runCatching { renderer?.close() }
            descriptor.close()
            throw error
          }
        } catch (error: CancellationException) {
          // Cancellation must propagate instead of being swallowed as a plain error.
          throw error
        } catch (error: Throwable) {
          if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[SignaturePdf] The document could not be opened: ${error.message}")
          }
          null
        } finally {
          // The renderer keeps its own descriptor: once open, the file can go.
          file.delete()
        }
      }

    /** Portrait A4 aspect, used when a page reports no height. */
    private const val A4_PORTRAIT = 210f / 297f
  }
}
