/*
 * Runs the face step end to end in Robolectric against the stub backend. It covers capture and
 * upload, a dark selfie retaken, a refused camera permission, a rejected selfie retaken, and
 * biometric consent given or declined. Each test opens one session through FlowDriver and presses
 * through the UI by its text. StandInCamera takes the place of the camera, and its frame bitmap is
 * set before each test. Setup also configures CameraX and places the detector model files in the
 * cache before any flow opens.
 */
package me.didit.sdk.features.face

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.provider.Settings
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import me.didit.sdk.FlowDriver
import me.didit.sdk.TestBackend
import me.didit.sdk.features.consent.BiometricConsent
import me.didit.sdk.features.consent.BiometricConsentResult
import me.didit.stub.consent
import me.didit.stub.faces
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * StandInCamera shadows the camera. Its frame is reset in setup for every test, and streamed
 * counts the frames it has sent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCamera::class], instrumentedPackages = ["me.didit.sdk.features.document.camera"])
// The selfie is drawn from the camera's frames, so their pixels must be real.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceStepTest {
    private val backend = TestBackend.stub
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule val rule = createEmptyComposeRule()
    private val flow = FlowDriver(rule)

    @Before
    fun camera() {
        // CameraX as an app configures it; Robolectric's camera service lists no camera.
        runCatching { ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig()) }
        // A grey 640×480 frame with a skin-toned oval where a face would sit; the dark-selfie test
        // swaps it for a near-black one.
        StandInCamera.frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).also {
            val canvas = Canvas(it)
            canvas.drawColor(Color.rgb(120, 130, 140))
            canvas.drawOval(220f, 110f, 420f, 370f, Paint().apply { color = Color.rgb(224, 172, 140) })
        }
        // The detector models as a first run would have downloaded them (the test's hand-made ones).
        for ((name, resource) in listOf("tiny_face.bfpk" to "didit_model_tiny_face.bfpk", "tiny_pose.bin" to "didit_model_tiny_pose.bin")) {
            // The parent folders are made first because writeBytes does not create missing
            // directories; the bytes come from the test resources.
            val file = File(app.cacheDir, "DiditModels/models/$name").apply { parentFile!!.mkdirs() }
            file.writeBytes(javaClass.getResourceAsStream("/models/$resource")!!.readBytes())
        }
    }

    @After
    fun finish() = flow.finish()

    private fun openAtIntro(token: String) {
        flow.open(token)
        flow.click("Start without a scenario")
    }

    /**
     * Presses the shutter (the detector's native engine is absent, so capture is manual) until the
     * SDK takes the selfie and hides it: a press before the first frame has reached the SDK is ignored.
     */
    private fun takeSelfie() {
        // pressed turns true once the button has been seen and clicked, and the wait ends only
        // when the button has since disappeared. If the press comes too early the button stays, so
        // the next poll presses it again.
        var pressed = false
        flow.until {
            val shown = rule.onAllNodesWithContentDescription("Take selfie").fetchSemanticsNodes().isNotEmpty()
            if (shown) rule.onNodeWithContentDescription("Take selfie").performSemanticsAction(SemanticsActions.OnClick)
            pressed = pressed || shown
            pressed && !shown
        }
    }

    @Test
    fun aSelfieIsCapturedUploadedAndTheFlowMovesOn() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val token = backend.addSession(listOf("FACE", "AML"), sandbox = true)
        openAtIntro(token)
        flow.click("Continue")
        flow.shows("Place your face inside the oval and take a photo")
        takeSelfie()
        flow.shows("You're verified")
        val selfie = backend.faces(token).single()
        // The first two bytes, 0xFF 0xD8, are the JPEG start marker, so what was uploaded is the
        // encoded photo.
        assertTrue(selfie[0] == 0xFF.toByte() && selfie[1] == 0xD8.toByte())
    }

    @Test
    fun aDarkSelfieIsAskedToBeRetakenAndALitOneUploads() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val lit = StandInCamera.frame
        // A near-black frame makes the first selfie too dark, and nothing is uploaded for it.
        StandInCamera.frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).also { it.eraseColor(Color.rgb(8, 8, 10)) }
        val token = backend.addSession(listOf("FACE", "AML"), sandbox = true)
        openAtIntro(token)
        flow.click("Continue")
        takeSelfie()
        flow.shows("The lighting isn't good enough")
        assertEquals(0, backend.faces(token).size)
        StandInCamera.frame = lit
        // The frame count is read before Try again, so the wait below can see new frames arrive
        // after the camera restarts.
        val streamed = StandInCamera.streamed
        flow.click("Try again")
        // The camera restarts for the retake; the selfie is taken once the lit frames stream.
        flow.until { StandInCamera.streamed > streamed + 5 }
        takeSelfie()
        flow.shows("You're verified")
        assertEquals(1, backend.faces(token).size)
    }

    @Test
    fun aRefusedCameraOffersTheSettings() {
        // No camera permission is granted in this test, so the activity has to ask for it.
        val token = backend.addSession(listOf("FACE", "AML"), sandbox = true)
        openAtIntro(token)
        flow.click("Continue")
        // Polls until the activity has recorded a permission request, then answers that request by
        // denying every permission it named.
        flow.until { var asked = false; flow.scenario!!.onActivity { asked = shadowOf(it).lastRequestedPermission != null }; asked }
        flow.scenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        flow.shows("Camera access is off")
        flow.click("Open settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(0, backend.faces(token).size)
    }

    @Test
    fun aRejectedSelfieOffersARetake() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With face_rejections at 1 the backend turns down the first selfie and accepts the
        // retake, so two selfies are stored.
        val token = backend.addSession(listOf("FACE", "AML"), sandbox = true, settings = mapOf("face_rejections" to 1))
        openAtIntro(token)
        flow.click("Continue")
        takeSelfie()
        flow.shows("Your selfie wasn't clear enough.")
        flow.click("Try again")
        takeSelfie()
        flow.shows("You're verified")
        assertEquals(2, backend.faces(token).size)
    }

    // Each consent case opens one flow, as the other tests here do (a second flow opened in one
    // test of this native-graphics class once failed on a detached layout node).
    private val consent = mapOf("biometric_consent" to mapOf("required" to true))

    @Test
    fun biometricConsentIsAskedBeforeTheSelfie() {
        // The session settings require consent, so the consent screen comes before the intro's
        // Continue.
        val given = backend.addSession(listOf("FACE", "AML"), sandbox = true, settings = consent)
        openAtIntro(given)
        flow.shows("Consent to biometric processing")
        flow.click("I have read the above and agree to the processing of my biometric data.")
        flow.click("Agree and continue")
        flow.shows("Continue")
        assertEquals("given", backend.consent(given))
    }

    @Test
    fun aRefusedBiometricConsentEndsTheSession() {
        val refused = backend.addSession(listOf("FACE", "AML"), sandbox = true, settings = consent)
        openAtIntro(refused)
        flow.shows("Consent to biometric processing")
        // The decline is submitted straight through BiometricConsent rather than through the
        // screen. It returns Ended with FINISHED as the next step, and the backend records the
        // decline and a Declined session.
        val result = runBlocking { BiometricConsent.submit(BiometricConsent.OUTCOME_DECLINED, listOf("shown text")) }
        assertEquals("FINISHED", (result as BiometricConsentResult.Ended).next.nextStep)
        assertEquals("declined", backend.consent(refused))
        assertEquals("Declined", backend.session(refused)!!.status)
    }
}
