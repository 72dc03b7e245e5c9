package me.didit.sdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import me.didit.sdk.ui.VerificationActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Plays the host app and the user against the SDK's UI, for the flow tests. */
class FlowDriver(private val rule: ComposeTestRule) {
    val results = mutableListOf<VerificationResult>()
    var scenario: ActivityScenario<VerificationActivity>? = null

    /** Ends what a test left open, so the next one starts from an idle SDK. */
    fun finish() {
        if (DiditSdk.state.value != DiditSdkState.Idle) DiditSdk.cancelVerification()
        scenario?.close()
    }

    /** Runs the main looper until [done] holds, letting the SDK's calls to the stub finish. */
    fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        rule.waitForIdle()
    }

    /** Starts [token] as a host app does: initialize, start, then launch the UI from the host's activity. */
    fun open(token: String) {
        DiditSdk.initialize(ApplicationProvider.getApplicationContext())
        DiditSdk.startVerification(token) { results += it }
        ActivityScenario.launch(ComponentActivity::class.java).use { host ->
            host.onActivity { DiditSdk.launchVerificationUI(it) }
        }
        val launched = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        scenario = ActivityScenario.launch(launched)
        until { DiditSdk.state.value !is DiditSdkState.Loading }
    }

    /** Answers the picker the SDK started last with [bytes] at [uri], as the user's pick; returns the picker's request. */
    fun answerPicker(uri: Uri, bytes: ByteArray): Intent {
        shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        lateinit var asked: Intent
        scenario!!.onActivity { activity ->
            asked = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        }
        rule.waitForIdle()
        return asked
    }

    /**
     * Waits until [text] shows on an enabled control, as a user would, then taps its click action;
     * Robolectric's small screen can leave it below the fold.
     */
    fun click(text: String) {
        until { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /** Waits for [text] while the SDK's timers (polls, waits) run on the main looper's and Compose's clocks. */
    fun waitsFor(text: String) {
        val deadline = System.currentTimeMillis() + 15_000
        while (rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            rule.mainClock.advanceTimeBy(250)
            Thread.sleep(20)
        }
        shows(text)
    }

    /** Waits until [text] shows, then asserts it; a failure lists the texts on screen. */
    fun shows(text: String) {
        until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        try {
            rule.onNodeWithText(text).assertExists()
        } catch (e: AssertionError) {
            throw AssertionError("${e.message}\nOn screen: ${texts()}", e)
        }
    }

    private fun texts(): List<String> = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
}
