/*
 * Drives the verification UI end to end through FlowDriver against the stub backend. Each test
 * adds a session with chosen features, opens it, checks texts and clicks buttons, and where the
 * flow ends it waits for the result list. Error answers are queued on the stub with failNext
 * before the session is opened.
 */
package me.didit.sdk.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.FlowDriver
import me.didit.sdk.SessionData
import me.didit.sdk.TestBackend
import me.didit.sdk.VerificationError
import me.didit.sdk.VerificationResult
import me.didit.sdk.VerificationStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VerificationFlowTest {
    private val backend = TestBackend.stub

    /**
     * An empty compose rule, since the content comes from the activity FlowDriver launches rather
     * than from setContent.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val flow = FlowDriver(rule)
    /**
     * A getter, so each read sees the driver's current list.
     */
    private val results get() = flow.results

    @After
    fun finish() = flow.finish()

    @Test
    fun startingByTokenShowsTheStepsThenTheFirstStep() {
        // Spain's ID card and passport are both allowed, so after the intro the user is asked to
        // choose a document.
        flow.open(backend.addSession(listOf("OCR", "LIVENESS"), settings = mapOf(
            "documents_allowed" to mapOf("ESP" to mapOf("ID" to mapOf("enabled" to true), "P" to mapOf("enabled" to true))),
        )))
        flow.shows("Let's verify your identity")
        flow.shows("Scan your ID")
        flow.shows("Take a selfie")
        flow.click("Continue")
        // After Continue the intro is gone from the tree, not merely covered.
        rule.onNodeWithText("Let's verify your identity").assertDoesNotExist()
        flow.shows("Choose your ID")
    }

    @Test
    fun aSessionWithOnlyItsFinalStepLeftEndsOnTheResultScreen() {
        // With only AML left there is nothing for the user to do, so the flow opens on the result
        // screen and completes as approved.
        val token = backend.addSession(listOf("AML"))
        flow.open(token)
        flow.shows("You're verified")
        flow.click("Continue")
        flow.until { results.isNotEmpty() }
        assertEquals(
            listOf(VerificationResult.Completed(SessionData(backend.session(token)!!.id, VerificationStatus.APPROVED))),
            results,
        )
    }

    @Test
    fun leavingThroughTheExitDialogCancels() {
        flow.open(backend.addSession(listOf("OCR")))
        // System back through the dispatcher raises the exit dialog, and waitForIdle lets it
        // compose.
        val back = { flow.scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
        back()
        // Stay closes the dialog without reporting any result.
        flow.click("Stay")
        rule.onNodeWithText("Leave verification?").assertDoesNotExist()
        assertEquals(emptyList<VerificationResult>(), results)
        back()
        flow.click("Leave")
        flow.until { results.isNotEmpty() }
        assertTrue(results.single() is VerificationResult.Cancelled)
    }

    @Test
    fun aRefusedSessionShowsTheUnavailableScreenAndFailsAsExpired() {
        // A 403 on start shows the unavailable screen and ends as SessionExpired, with no session
        // data.
        backend.failNext(1, 403)
        flow.open(backend.addSession(listOf("OCR")))
        flow.shows("Verification isn't available")
        flow.click("Close")
        flow.until { results.isNotEmpty() }
        assertEquals(listOf(VerificationResult.Failed(VerificationError.SessionExpired, null)), results)
    }

    @Test
    fun aFailedStartOffersARetryThatStartsOnceTheBackendAnswers() {
        // A 503 shows the retry screen. After Try again, the test waits for the SDK state to reach
        // Ready, then lets the intro compose.
        backend.failNext(1, 503)
        flow.open(backend.addSession(listOf("OCR")))
        flow.shows("Something went wrong on our side")
        flow.click("Try again")
        flow.until { DiditSdk.state.value == DiditSdkState.Ready }
        rule.waitForIdle()
        flow.shows("Let's verify your identity")
    }

    @Test
    fun backendOnlyChecksPassOnTheirOwn() {
        // IP_ANALYSIS needs no screen, so the email step follows the intro directly.
        flow.open(backend.addSession(listOf("IP_ANALYSIS", "EMAIL")))
        flow.click("Continue")
        flow.shows("Verify your email")
    }

    @Test
    fun nfcShowsTheCoreOnlyStateWithItsExit() {
        flow.open(backend.addSession(listOf("NFC")))
        flow.click("Continue")
        // OK leads on to the exit dialog, and Leave there reports Cancelled.
        flow.shows("NFC reading is not available")
        flow.click("OK")
        flow.click("Leave")
        flow.until { results.isNotEmpty() }
        assertTrue(results.single() is VerificationResult.Cancelled)
    }
}
