/*
 * Checks the face capture rules away from any screen: the passive capture gate's retake and upload
 * decisions, and the choice between the still and a canvas photo. It also covers the crop box, the
 * quality scorer, and the camera stream's frame-rate and size preferences. The gate is driven
 * through a recording CaptureEffects, so its side effects can be read back in the order they
 * happened.
 */
package me.didit.sdk.features.face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import me.didit.sdk.features.face.camera.ChromeFrameRate
import me.didit.sdk.features.face.camera.FaceStreamGeometry
import me.didit.sdk.features.face.camera.FpsRange
import me.didit.sdk.features.face.camera.PixelRect
import me.didit.sdk.features.face.camera.PixelSize
import me.didit.sdk.features.face.camera.StillOutcome
import me.didit.sdk.features.face.capture.CanvasReason
import me.didit.sdk.features.face.capture.FaceCrop
import me.didit.sdk.features.face.flow.CaptureAction
import me.didit.sdk.features.face.flow.CaptureCheck
import me.didit.sdk.features.face.flow.CaptureEffects
import me.didit.sdk.features.face.flow.CaptureOutcome
import me.didit.sdk.features.face.flow.CapturePath
import me.didit.sdk.features.face.flow.CaptureRetakes
import me.didit.sdk.features.face.flow.CapturedFace
import me.didit.sdk.features.face.flow.FaceCropResult
import me.didit.sdk.features.face.flow.PassiveCaptureFlow
import me.didit.sdk.features.face.flow.PhotoChoice
import me.didit.sdk.features.face.flow.QualityReading
import me.didit.sdk.features.face.flow.RetakeReason
import me.didit.sdk.features.face.flow.choosePhoto
import me.didit.sdk.features.face.quality.E3Quality
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaceCaptureRulesTest {
    /** Records what the gate does; every still it scores reads as flagged. */
    private class Effects : CaptureEffects<Unit> {
        /**
         * Effect calls in the order the gate made them; the gate test compares the whole list.
         */
        val done = mutableListOf<String>()
        /**
         * A score of -2 with flagged set makes every cropped still fail quality, so only the
         * retake limit lets one through.
         */
        override suspend fun scoreQuality(jpeg: ByteArray) = QualityReading(mapOf("score" to -2.0), flagged = true)
        override fun logNoVideo(capture: CapturedFace<Unit>) { done += "no_video" }
        override fun sendNoFaceEvent(capture: CapturedFace<Unit>, retakes: CaptureRetakes) { done += "no_face" }
        override suspend fun submit(capture: CapturedFace<Unit>, pose: CaptureCheck?, quality: CaptureCheck?, retakes: CaptureRetakes) {
            done += "submit"
        }
        override fun retake(reason: RetakeReason) { done += "retake ${reason.name}" }
    }

    /**
     * A minimal still: a one-byte JPEG and one video segment file, with only the crop result
     * varying between calls.
     */
    private fun still(crop: FaceCropResult?) =
        CapturedFace(isAuto = true, faceCrop = crop, pose = null, jpeg = ByteArray(1), segments = listOf(File("v.mp4")), facts = Unit)

    @Test
    fun theGateRetakesAFacelessStillAndABadOneUntilItsLimitThenUploads() = runBlocking {
        val effects = Effects()
        // Fresh retake counters and a clock fixed at 0.
        val flow = PassiveCaptureFlow(CaptureRetakes(), effects, now = { 0L })
        // A still with no face is retaken at once, after the no-face event has been sent.
        assertEquals(CaptureOutcome.Retake(RetakeReason.NO_FACE), flow.onCaptured(still(FaceCropResult.NO_FACE)))
        val outcomes = (1..3).map { flow.onCaptured(still(FaceCropResult.CROPPED)) }
        assertEquals(listOf(CaptureOutcome.Retake(RetakeReason.QUALITY), CaptureOutcome.Retake(RetakeReason.QUALITY)), outcomes.take(2))
        // Two quality retakes use up the limit here. The third flagged still uploads with its
        // quality action marked UPLOAD_AT_LIMIT, and submit is the last effect recorded.
        assertEquals(CaptureAction.UPLOAD_AT_LIMIT, (outcomes[2] as CaptureOutcome.Upload).quality!!.action)
        assertEquals(listOf("no_face", "retake NO_FACE", "retake QUALITY", "retake QUALITY", "submit"), effects.done)
    }

    @Test
    fun thePhotoIsTheStillUnlessItFailedOrIsDarkOnTheAutoPath() {
        // On the auto path a taken still with both flags set gets PhotoChoice(true, DARK); the
        // manual path with the same inputs gets PhotoChoice(false, null).
        assertEquals(PhotoChoice(true, CanvasReason.DARK), choosePhoto(CapturePath.AUTO, StillOutcome.TAKEN, true, true))
        assertEquals(PhotoChoice(false, null), choosePhoto(CapturePath.MANUAL, StillOutcome.TAKEN, true, true))
        // An unavailable still gives UNAVAILABLE even on the manual path, while a failed one with
        // both flags false gives no choice at all.
        assertEquals(PhotoChoice(true, CanvasReason.UNAVAILABLE), choosePhoto(CapturePath.MANUAL, StillOutcome.UNAVAILABLE, false, true))
        assertNull(choosePhoto(CapturePath.AUTO, StillOutcome.FAILED, false, false))
    }

    @Test
    fun theCropWidensTheFaceBoxAndStaysInsideTheImage() {
        // A 100-pixel box at (100, 100) in a 1000×1000 image grows to (35, 23, 230, 228). The same
        // box at the corner of a 120×120 image is cut down to the whole image, and a box wholly
        // outside a 100×100 image gives null.
        assertEquals(PixelRect(35, 23, 230, 228), FaceCrop.rect(100.0, 100.0, 100.0, 100.0, 1000, 1000))
        assertEquals(PixelRect(0, 0, 120, 120), FaceCrop.rect(0.0, 0.0, 100.0, 100.0, 120, 120))
        assertNull(FaceCrop.rect(500.0, 500.0, 10.0, 10.0, 100, 100))
    }

    @Test
    fun theQualityScorerReadsAMadeSelfieAndFlagsItBelowTheLine() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val image = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).also {
            Canvas(it).apply {
                drawColor(Color.rgb(90, 100, 110))
                drawOval(110f, 50f, 210f, 190f, Paint().apply { color = Color.rgb(224, 172, 140) })
            }
        }
        val jpeg = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // Scores the drawn face JPEG; toDetails keeps its keys in exactly this order.
        val quality = E3Quality.captureQuality(context, jpeg)!!
        assertEquals(listOf("model", "score", "line", "flagged", "ms"), quality.toDetails().keys.toList())
        assertEquals(true, E3Quality.captureQuality(context, jpeg, line = quality.score + 0.5)!!.flagged)
        assertEquals(false, E3Quality.captureQuality(context, jpeg, line = quality.score - 0.5)!!.flagged)
    }

    @Test
    fun theStreamPrefersALowMinimumFrameRateAndThe16by9SizeNearest960x540() {
        val ranges = listOf(FpsRange(15, 20), FpsRange(7, 30), FpsRange(30, 30))
        // Of 15–20, 7–30 and 30–30, the range with the lowest minimum, 7–30, is chosen; an empty
        // list gives null.
        assertEquals(FpsRange(7, 30), ChromeFrameRate.aeTargetRange(ranges, FaceStreamGeometry.FRAME_RATE))
        assertNull(ChromeFrameRate.aeTargetRange(emptyList(), 20))
        val sizes = listOf(PixelSize(640, 360), PixelSize(1920, 1080), PixelSize(640, 480), PixelSize(1280, 720), PixelSize(960, 540))
        // The 16:9 sizes come before the 4:3 one: 960×540 first, then the larger 16:9 sizes, then
        // the smaller 640×360.
        assertEquals(
            listOf(PixelSize(960, 540), PixelSize(1280, 720), PixelSize(1920, 1080), PixelSize(640, 360), PixelSize(640, 480)),
            FaceStreamGeometry.preferredStreamSizes(sizes),
        )
    }
}
