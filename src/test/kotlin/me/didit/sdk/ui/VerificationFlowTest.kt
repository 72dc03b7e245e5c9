package me.didit.sdk.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class VerificationFlowTest {
    private val backend = TestBackend.stub

    @get:Rule val rule = createEmptyComposeRule()

    private val results = mutableListOf<VerificationResult>()
    private var scenario: ActivityScenario<VerificationActivity>? = null

    @After
    fun finish() {
        if (DiditSdk.state.value != DiditSdkState.Idle) DiditSdk.cancelVerification()
        scenario?.close()
    }

    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** Starts [token] as a host app does: initialize, start, then launch the UI from the host's activity. */
    private fun open(token: String) {
        DiditSdk.initialize(ApplicationProvider.getApplicationContext())
        DiditSdk.startVerification(token) { results += it }
        ActivityScenario.launch(ComponentActivity::class.java).use { host ->
            host.onActivity { DiditSdk.launchVerificationUI(it) }
        }
        val launched = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        scenario = ActivityScenario.launch(launched)
        until { DiditSdk.state.value !is DiditSdkState.Loading }
        rule.waitForIdle()
    }

    private fun click(text: String) {
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }

    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

    @Test
    fun startingByTokenShowsTheStepsThenTheFirstStep() {
        open(backend.addSession(listOf("OCR", "LIVENESS")))
        shows("Let's verify your identity")
        shows("Scan your ID")
        shows("Take a selfie")
        click("Continue")
        rule.onNodeWithText("Let's verify your identity").assertDoesNotExist()
        shows("This step isn't available here")
    }

    @Test
    fun aSessionWithOnlyItsFinalStepLeftEndsOnTheResultScreen() {
        val token = backend.addSession(listOf("AML"))
        open(token)
        shows("You're verified")
        click("Continue")
        until { results.isNotEmpty() }
        assertEquals(
            listOf(VerificationResult.Completed(SessionData(backend.session(token)!!.id, VerificationStatus.APPROVED))),
            results,
        )
    }

    @Test
    fun leavingThroughTheExitDialogCancels() {
        open(backend.addSession(listOf("OCR")))
        val back = { scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
        back()
        click("Stay")
        rule.onNodeWithText("Leave verification?").assertDoesNotExist()
        assertEquals(emptyList<VerificationResult>(), results)
        back()
        click("Leave")
        until { results.isNotEmpty() }
        assertTrue(results.single() is VerificationResult.Cancelled)
    }

    @Test
    fun aRefusedSessionShowsTheUnavailableScreenAndFailsAsExpired() {
        backend.failNext(1, 403)
        open(backend.addSession(listOf("OCR")))
        shows("Verification isn't available")
        click("Close")
        until { results.isNotEmpty() }
        assertEquals(listOf(VerificationResult.Failed(VerificationError.SessionExpired, null)), results)
    }

    @Test
    fun aFailedStartOffersARetryThatStartsOnceTheBackendAnswers() {
        backend.failNext(1, 503)
        open(backend.addSession(listOf("OCR")))
        shows("Something went wrong on our side")
        click("Try again")
        until { DiditSdk.state.value == DiditSdkState.Ready }
        rule.waitForIdle()
        shows("Let's verify your identity")
    }
}
