package me.didit.sdk.features.document

import android.graphics.Bitmap
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The quality check of a document photo: what each outcome holds against the user. */
@RunWith(RobolectricTestRunner::class)
class PhotoChecksTest {
    /** Squares of greys [dark] and [light]; the top [glareRows] rows burnt white. */
    private fun photo(dark: Int, light: Int, glareRows: Int = 0, width: Int = 400, height: Int = 300) =
        Bitmap.createBitmap(IntArray(width * height) { i ->
            val grey = if (i / width < glareRows) 255 else if ((i % width / 8 + i / width / 8) % 2 == 0) dark else light
            (0xFF shl 24) or (grey shl 16) or (grey shl 8) or grey
        }, width, height, Bitmap.Config.ARGB_8888)

    @Test
    fun glareDarknessAndACutDocumentEachFailTheirCheck() {
        assertEquals(PhotoChecks(sharp = true, noGlare = true), PhotoChecks.of(photo(60, 190), null))
        // A bright patch on a sharp photo is glare, not blur.
        assertEquals(PhotoChecks(sharp = true, noGlare = false), PhotoChecks.of(photo(60, 190, glareRows = 30), null))
        // A dark photo counts as not sharp, whatever its edges.
        assertEquals(PhotoChecks(sharp = false, noGlare = true), PhotoChecks.of(photo(10, 40), null))

        val frame = RectF(0f, 0f, 100f, 50f)
        assertEquals(false, PhotoChecks.cornersVisible(RectF(-5f, 0f, 100f, 50f), frame))
        assertEquals(true, PhotoChecks.of(null, cornersVisible = false).hasProblem)
        // No detected document is no grounds to reject the photo.
        assertNull(PhotoChecks.cornersVisible(null, frame))
        assertEquals(false, PhotoChecks.of(null, cornersVisible = null).hasProblem)
    }
}
