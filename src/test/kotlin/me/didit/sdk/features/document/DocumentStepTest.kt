/*
 * Runs the document step on Robolectric against the stub backend. Sessions are made from OCR,
 * OCR_BACK and AML with settings for the allowed documents, capture methods and the OCR data the
 * stub returns. Uploads answer the SDK's system picker with generated PNG bytes, or with PDF bytes
 * served through the Files provider. Camera tests shadow the camera with StandInCamera and swap
 * its frame. Assertions read the stub's stored images, stored document data and App Check
 * outcomes.
 */
package me.didit.sdk.features.document

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import me.didit.sdk.FlowDriver
import me.didit.sdk.TestBackend
import me.didit.sdk.core.appcheck.StandInIntegrity
import me.didit.sdk.features.face.StandInCamera
import me.didit.stub.appChecks
import me.didit.stub.documentData
import me.didit.stub.documentImages
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DocumentStepTest {
    private val backend = TestBackend.stub

    @get:Rule val rule = createEmptyComposeRule()
    private val flow = FlowDriver(rule)

    @After
    fun finish() {
        // boundTo is shared across tests, so it is reset here and a refused binding set by one
        // test does not reach the next.
        StandInIntegrity.boundTo = null
        flow.finish()
    }

    /** A PNG of [width] x [height] px, as a photo on the device would be. */
    private fun png(width: Int = 1200, height: Int = 760): ByteArray = ByteArrayOutputStream().also {
        // Only the size matters; the image keeps BufferedImage's default all-black pixels.
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** Answers the system photo picker the SDK opened with [bytes], as the user's pick. */
    private fun pickPhoto(name: String, bytes: ByteArray) =
        pick("Photo gallery", Intent.ACTION_GET_CONTENT, Uri.parse("content://test.files/$name"), bytes)

    /** Opens the upload's [source] and answers the picker it starts (of [action]) with [bytes] at [uri]. */
    private fun pick(source: String, action: String, uri: Uri, bytes: ByteArray) {
        flow.click("Upload a file")
        flow.click(source)
        // answerPicker returns the intent it answered; its action shows which picker was opened:
        // GET_CONTENT for the gallery, OPEN_DOCUMENT for Files.
        assertEquals(action, flow.answerPicker(uri, bytes).action)
    }

    /** The provider of the device's files that the system file picker answers with: PDFs. */
    class Files : android.content.ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "application/pdf"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: android.content.ContentValues?) = null
        override fun update(uri: Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    /** Answers the system file picker with [bytes], a PDF on the device. */
    private fun pickPdf(name: String, bytes: ByteArray) {
        org.robolectric.Robolectric.setupContentProvider(Files::class.java, "test.pdfs")
        pick("Files", Intent.ACTION_OPEN_DOCUMENT, Uri.parse("content://test.pdfs/$name"), bytes)
    }

    @Test
    fun bothSidesOfAnIdCardAreUploadedReviewedAndTheFlowMovesOn() {
        // Allows both upload and camera scan, and turns on the review of the extracted data.
        val token = backend.addSession(listOf("OCR", "OCR_BACK", "AML"), sandbox = true, settings = mapOf(
            "documents_allowed" to mapOf("ESP" to mapOf("ID" to mapOf("enabled" to true), "P" to mapOf("enabled" to true))),
            "image_capture_methods_allowed" to listOf("UPLOAD", "CAMERA_SCAN"),
            "ocr_extracted_data" to mapOf("first_name" to "Ana", "last_name" to "Ruiz", "document_number" to "X1234567"),
            "ocr_data_review" to true,
        ))
        flow.open(token)
        flow.click("Start without a scenario")
        flow.shows("Choose your ID")
        flow.click("ID card")
        val front = png()
        pickPhoto("front.png", front)
        flow.shows("Confirm")
        flow.click("Confirm")
        flow.shows("Upload a file")
        pickPhoto("back.png", png())
        flow.click("Confirm")
        flow.shows("Check your details")
        rule.onNodeWithText("Ruiz").performTextReplacement("Ruiz Gil")
        flow.click("Confirm details")
        flow.shows("You're verified")
        assertEquals(setOf("front", "back"), backend.documentImages(token).keys)
        assertEquals("Ruiz Gil", backend.documentData(token)!!["last_name"])
        // The stub recorded two App Checks, both verified.
        assertEquals(listOf("verified", "verified"), backend.appChecks(token))
    }

    /**
     * Only uploads are allowed here; map plus keeps the right-hand value on a duplicate key, so an
     * extra such as documents_allowed replaces the default.
     */
    private fun session(vararg extra: Pair<String, Any?>) = backend.addSession(listOf("OCR", "OCR_BACK", "AML"), sandbox = true, settings = mapOf(
        "documents_allowed" to mapOf("ESP" to mapOf("ID" to mapOf("enabled" to true), "P" to mapOf("enabled" to true))),
        "image_capture_methods_allowed" to listOf("UPLOAD"),
        "ocr_extracted_data" to mapOf("first_name" to "Ana", "last_name" to "Ruiz", "document_number" to "X1234567"),
    ) + extra)

    private fun start(token: String, document: String) {
        flow.open(token)
        flow.click("Start without a scenario")
        flow.shows("Choose your ID")
        flow.click(document)
    }

    @Test
    fun aCountryOffersOnlyItsAllowedDocumentsAndAPassportNeedsOneSide() {
        // Spain allows ID card and passport but not the driver's licence, and France allows only
        // the driver's licence.
        val token = session("documents_allowed" to mapOf(
            "ESP" to mapOf("ID" to mapOf("enabled" to true), "P" to mapOf("enabled" to true), "DL" to mapOf("enabled" to false)),
            "FRA" to mapOf("DL" to mapOf("enabled" to true)),
        ))
        flow.open(token)
        flow.click("Start without a scenario")
        flow.shows("France")
        flow.shows("Driver's licence")
        // Passport is not offered while France is chosen.
        assertEquals(emptyList<Any>(), rule.onAllNodesWithText("Passport").fetchSemanticsNodes())
        flow.click("Change")
        flow.click("Spain")
        flow.shows("ID card")
        assertEquals(emptyList<Any>(), rule.onAllNodesWithText("Driver's licence").fetchSemanticsNodes())
        flow.click("Passport")
        pickPhoto("passport.png", png())
        flow.click("Confirm")
        // The back step is done with the front: the flow ends without asking for another side.
        flow.shows("You're verified")
        assertEquals(setOf("front"), backend.documentImages(token).keys)
    }

    @Test
    fun anUploadTheDeviceOrTheBackendRefusesCanBeRetried() {
        // The stub rejects the first OCR upload as too blurry.
        val token = session("ocr_rejections" to listOf("IMAGE_TOO_BLURRY"))
        start(token, "ID card")
        // 200 by 150 px is refused on the device before any upload.
        pickPhoto("small.png", png(200, 150))
        flow.shows("This image is too small. Use a larger photo.")
        flow.click("Try again")
        // A 9-byte PDF header plus 11 × 1024 × 1024 zero bytes gives 11,534,345 bytes, which the
        // SDK refuses as too large.
        pickPdf("scan.pdf", "%PDF-1.4\n".toByteArray() + ByteArray(11 * 1024 * 1024))
        flow.shows("The file is too large.")
        flow.click("Try again")
        pickPhoto("blurry.png", png())
        flow.click("Confirm")
        flow.shows("The photo is blurry")
        // None of the refused attempts stored an image on the stub.
        assertEquals(emptyMap<String, ByteArray>(), backend.documentImages(token))
        flow.click("Try again")
        // A token bound to another upload is refused, and so is the one new try the SDK makes.
        StandInIntegrity.boundTo = "0".repeat(64)
        pickPhoto("sharp.png", png())
        flow.click("Confirm")
        flow.shows("The App Check does not match this request.")
        // The last two App Checks are the first try and the SDK's one new try, both refused.
        assertEquals(listOf("refused", "refused"), backend.appChecks(token).takeLast(2))
        StandInIntegrity.boundTo = null
        flow.click("Try again")
        pickPhoto("sharp.png", png())
        flow.click("Confirm")
        // Waits for the stub to move to the back step before checking the screen.
        flow.until { backend.session(token)!!.currentStep == "OCR_BACK" }
        flow.shows("Upload a file")
        assertEquals(setOf("front"), backend.documentImages(token).keys)
    }

    @Test
    fun aProtectedPdfIsSentAgainWithItsPasswordAfterAWrongOne() {
        // The stub only accepts the PDF with this password.
        val token = session("pdf_password" to "s3cret")
        start(token, "Passport")
        // The trailer's /Encrypt entry is what makes the file a protected PDF.
        pickPdf("passport.pdf", "%PDF-1.4\ntrailer << /Root 1 0 R /Encrypt 5 0 R >>\n%%EOF\n".toByteArray())
        flow.click("Confirm")
        flow.shows("Protected PDF")
        // A wrong password first, so the retry path runs.
        rule.onNode(hasSetTextAction()).performTextReplacement("secret")
        flow.click("Open")
        flow.shows("Wrong password. Try again.")
        rule.onNode(hasSetTextAction()).performTextReplacement("s3cret")
        flow.click("Open")
        flow.shows("You're verified")
        assertEquals(setOf("front"), backend.documentImages(token).keys)
    }

    @Test
    fun aCorrectionTheBackendRefusesIsShownOnItsFieldAndTheStepStays() {
        val token = session("ocr_data_review" to true)
        start(token, "Passport")
        pickPhoto("passport.png", png())
        flow.click("Confirm")
        flow.shows("Check your details")
        // Clearing a required field makes the backend refuse the correction.
        rule.onNodeWithText("Ana").performTextReplacement("")
        flow.click("Confirm details")
        flow.shows("This field is required.")
        assertEquals("OCR_BACK", backend.session(token)!!.currentStep)
        // The stored first name is unchanged after the refused correction.
        assertEquals("Ana", backend.documentData(token)!!["first_name"])
    }

    /** A still of [width] x [height] px: squares of two mid greys, sharp; one flat grey when [sharp] is false. */
    private fun still(sharp: Boolean, width: Int = 1200, height: Int = 760) =
        Bitmap.createBitmap(IntArray(width * height) { i ->
            if (sharp && (i % width / 8 + i / width / 8) % 2 == 0) 0xFF3C3C3C.toInt() else 0xFFBEBEBE.toInt()
        }, width, height, Bitmap.Config.ARGB_8888)

    /**
     * Presses the camera's shutter until [then] shows. The stand-in camera records no video: the
     * first capture restarts the camera, the next goes on with the photo alone.
     */
    private fun shoot(then: String) {
        // Matches the shutter by the label of its click action, since it shows no text.
        val shutter = SemanticsMatcher("shutter") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Take a photo" }
        repeat(2) {
            // Each round waits for the expected text or an enabled shutter, and clicks only when
            // the text has not shown yet.
            flow.until { rule.onAllNodesWithText(then).fetchSemanticsNodes().isNotEmpty() || rule.onAllNodes(shutter and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            if (rule.onAllNodesWithText(then).fetchSemanticsNodes().isEmpty()) rule.onNode(shutter).performClick()
            rule.waitForIdle()
        }
        flow.shows(then)
    }

    @Test
    @Config(shadows = [StandInCamera::class], instrumentedPackages = ["me.didit.sdk.features.document.camera"])
    fun aPhotoFromTheCameraIsCheckedRetakenWhenBlurryAndUploaded() {
        val token = session("image_capture_methods_allowed" to listOf("CAMERA_SCAN"), "is_image_capture_review_screen_enabled" to true)
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Grants the camera permission and reports a camera, so the SDK opens its capture screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // A flat frame, so the first photo is judged blurry.
        StandInCamera.frame = still(sharp = false)
        start(token, "Passport")
        flow.click("Continue")
        shoot("Retake your photo?")
        flow.shows("The photo looks blurry. Retake it for a sharper result.")
        flow.click("Retake photo")
        // A sharp frame before the retake, so the second photo passes.
        StandInCamera.frame = still(sharp = true)
        shoot("Check your photo")
        flow.click("Use photo")
        flow.shows("You're verified")
        assertEquals(setOf("front"), backend.documentImages(token).keys)
    }
}
