package me.didit.sdk.features.signature

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

/**
 * Robolectric cannot run the platform's PDF engine: this stands in for [PdfRenderer], for the tests
 * that list it. It reads the document from the descriptor, refuses what is not a PDF (IOException)
 * and a protected one, with an /Encrypt entry (SecurityException), as the platform does, and finds
 * the pages and their sizes from the page objects' media boxes (or their page tree's). A page is
 * rendered as a plain white sheet: no text or image of the PDF is drawn.
 */
@Implements(PdfRenderer::class)
class StandInPdfRenderer {
    @RealObject lateinit var real: PdfRenderer

    /** Width and height, in points, of each page. */
    internal var sizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        if ("/Encrypt" in text) throw SecurityException("password required or incorrect password")
        val objects = OBJECT.findAll(text).map { it.groupValues[1] }.toList()
        val inherited = objects.firstOrNull { PAGES.containsMatchIn(it) }?.let { MEDIA_BOX.find(it) }
        sizes = objects.filter { PAGE.containsMatchIn(it) }.map { page ->
            val box = (MEDIA_BOX.find(page) ?: inherited)?.groupValues?.drop(1)?.map { it.toDouble() } ?: listOf(0.0, 0.0, 612.0, 792.0)
            (box[2] - box[0]).toInt() to (box[3] - box[1]).toInt()
        }
    }

    @Implementation
    fun getPageCount(): Int = sizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in sizes.indices) { "Invalid page index" }
        val types = arrayOf(PdfRenderer::class.java, Int::class.javaPrimitiveType)
        return Shadow.newInstance(PdfRenderer.Page::class.java, types, arrayOf(real, index)).also {
            Shadow.extract<Page>(it).size = sizes[index]
        }
    }

    @Implementation
    fun close() = Unit

    @Implements(PdfRenderer.Page::class)
    class Page {
        internal var size = 0 to 0

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) = Unit

        @Implementation
        fun getWidth(): Int = size.first

        @Implementation
        fun getHeight(): Int = size.second

        @Implementation
        fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) = destination.eraseColor(Color.WHITE)

        @Implementation
        fun close() = Unit
    }

    private companion object {
        val OBJECT = Regex("""\d+\s+\d+\s+obj(.*?)endobj""", RegexOption.DOT_MATCHES_ALL)
        val PAGE = Regex("""/Type\s*/Page(?![A-Za-z])""")
        val PAGES = Regex("""/Type\s*/Pages""")
        val MEDIA_BOX = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
    }
}
