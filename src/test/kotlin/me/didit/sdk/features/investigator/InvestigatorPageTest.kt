/*
 * Exercises the investigator page the SDK opens for a request or a decision, checking what the
 * user sees and what the stub backend receives. Each test asks DiditSdk to present a link or an id
 * with its token, then launches the activity the SDK started, because Robolectric records the
 * start without running it. Setup initializes the SDK and creates its file provider by hand, so
 * gallery picks can be served through it.
 */
package me.didit.sdk.features.investigator

import android.app.Activity
import android.app.Application
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import me.didit.sdk.DiditSdk
import me.didit.sdk.FlowDriver
import me.didit.sdk.TestBackend
import me.didit.sdk.core.utils.DiditFileProvider
import me.didit.stub.investigatorDecision
import me.didit.stub.investigatorPayload
import me.didit.stub.investigatorRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InvestigatorPageTest {
    private val backend = TestBackend.stub
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule val rule = createEmptyComposeRule()
    private val flow = FlowDriver(rule)
    /**
     * Holds the page launched by the test, which is closed after each test.
     */
    private var page: ActivityScenario<InvestigatorActivity>? = null
    /**
     * Counts the calls of the close callback passed with the link.
     */
    private var closed = 0

    @Before
    fun initialize() {
        DiditSdk.initialize(app)
        // Robolectric makes an Application per test, which the SDK object outlives.
        DiditSdk.applicationContext = app
        // The system creates the app's providers at start; Robolectric leaves that to the test.
        Robolectric.buildContentProvider(DiditFileProvider::class.java).create(ProviderInfo().apply {
            authority = DiditFileProvider.authority(app.packageName)
            grantUriPermissions = true
        })
    }

    @After
    fun finish() {
        page?.close()
    }

    /** Opens the page the SDK started, as the system would. */
    private fun opened() {
        // Takes the activity intent the SDK started and launches it as a running page.
        page = ActivityScenario.launch(shadowOf(app).nextStartedActivity)
    }

    private fun answer(text: String) {
        // Types into the screen's only text field; onNode fails if more than one node accepts
        // text.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.waitForIdle()
    }

    /** Picks [name] from the gallery; the SDK's own provider serves the file, as a gallery app's would. */
    private fun pick(name: String) {
        // Writes a 40 by 30 JPEG under the given name in the cache's didit-camera folder. Every
        // name gets the same bytes.
        val file = File(File(app.cacheDir, "didit-camera").apply { mkdirs() }, name)
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val uri = Uri.parse("content://${DiditFileProvider.authority(app.packageName)}/didit_camera/$name")
        // The shadow resolver serves the file's stream for the content URI, as the provider would.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        flow.click("Add photo")
        flow.click("Choose from gallery")
        // The gallery request is answered with the file's URI as its result data.
        page!!.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        rule.waitForIdle()
    }

    @Test
    fun aRequestOpenedFromItsLinkIsAnswered() {
        val request = backend.investigatorRequest("Where does the money come from?")
        // A link that is not an investigator link is refused with false and opens nothing.
        assertFalse(DiditSdk.presentInvestigatorLink("https://example.com/orders/42"))
        assertTrue(DiditSdk.presentInvestigatorLink("https://verify.example/en/investigator-request/${request.id}#token=${request.token}") { closed++ })
        opened()
        flow.shows("Where does the money come from?")
        answer("My salary.")
        flow.click("Send")
        flow.shows("Acme Pay has received your answer.")
        val sent = backend.investigatorPayload(request)!!.getAsJsonArray("messages").last().asJsonObject
        assertEquals("My salary.", sent.get("text").asString)
        rule.onNodeWithContentDescription("Close").performSemanticsAction(SemanticsActions.OnClick)
        // Close finishes the activity, and once the page is closed the callback has run exactly
        // once.
        page!!.onActivity { assertTrue(it.isFinishing) }
        page!!.close()
        assertEquals(1, closed)
    }

    @Test
    fun photosStopAtTheRequestsLimitAndAFailedSendKeepsTheAnswer() {
        // maxFiles 1 admits one photo, after which Add photo is disabled.
        val request = backend.investigatorRequest("Send a photo of your card.", maxFiles = 1)
        assertTrue(DiditSdk.presentInvestigatorRequest(request.id, request.token))
        opened()
        flow.shows("Send a photo of your card.")
        // Both picks carry the same JPEG bytes, so the refusal of card.txt rests on its name
        // alone.
        pick("card.txt")
        flow.shows("Only photos can be added.")
        pick("card.jpg")
        flow.shows("You can add up to 1 photo.")
        rule.onNodeWithText("Add photo").assertIsNotEnabled()
        answer("Here it is.")
        // The stub fails the next request with status 500. The second Send then succeeds with the
        // kept text and the one photo.
        backend.failNext(1, 500)
        flow.click("Send")
        flow.shows("Your message couldn't be sent. It's kept here so you can try again.")
        flow.click("Send")
        flow.shows("Acme Pay has received your answer.")
        val sent = backend.investigatorPayload(request)!!.getAsJsonArray("messages").last().asJsonObject
        assertEquals("Here it is.", sent.get("text").asString)
        assertEquals(1, sent.getAsJsonArray("attachments").size())
    }

    @Test
    fun aDecisionIsContestedOnce() {
        // A declined decision with one reason, which the page shows.
        val decision = backend.investigatorDecision("declined", listOf("The document had expired."))
        assertTrue(DiditSdk.presentInvestigatorDecision(decision.id, decision.token))
        opened()
        flow.shows("The document had expired.")
        // The first tap opens the review form, and the second sends it with the typed reason.
        flow.click("Ask for a review")
        flow.shows("Tell us why you disagree.")
        answer("I renewed it last week.")
        flow.click("Ask for a review")
        flow.until { rule.onAllNodes(androidx.compose.ui.test.hasText("You asked for a review", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val contest = backend.investigatorPayload(decision)!!.getAsJsonObject("contest")
        assertEquals("I renewed it last week.", contest.get("text").asString)
        // After the contest no Ask for a review button is left, so the decision can be contested
        // only once.
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasText("Ask for a review")).fetchSemanticsNodes().isEmpty())
    }
}
