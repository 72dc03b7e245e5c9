package me.didit.example

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.ui.VerificationActivity
import me.didit.stub.StubBackend
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the example under Robolectric against the stub backend (`mvn test -Dtest=RunExample`):
 * the stub plays the host's backend and makes a session, [ExampleHostActivity] starts it, and the
 * user's part is played by tapping each screen's action; the texts of each screen and the result
 * are printed. The steps can be chosen with -Dexample.steps=OCR,IP_ANALYSIS,AML: the document step
 * (its sample passport) and the steps that need neither a camera nor typing, such as AML,
 * IP_ANALYSIS and DATABASE_VALIDATION. A camera step (FACE, LIVENESS) stops at its shutter here,
 * an icon with no camera streaming; the face tests play it on the camera stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val backend = StubBackend.start()
        ApiConfig.debugBaseUrlOverride = backend.baseUrl
        // A sandbox session, so the document step offers its sample documents; Spain takes a passport.
        val token = backend.addSession(System.getProperty("example.steps", "OCR,AML").split(","), sandbox = true, settings = mapOf(
            "documents_allowed" to mapOf("ESP" to mapOf("P" to mapOf("enabled" to true))),
            "image_capture_methods_allowed" to listOf("UPLOAD"),
            "ocr_extracted_data" to mapOf("first_name" to "Ana", "last_name" to "Ruiz", "document_number" to "PAB123456"),
        ))
        val app = ApplicationProvider.getApplicationContext<Application>()
        Robolectric.buildActivity(ExampleHostActivity::class.java, Intent(app, ExampleHostActivity::class.java)
            .putExtra(ExampleHostActivity.EXTRA_TOKEN, token)).setup()
        val sdkUi = Robolectric.buildActivity(VerificationActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        var screen = 0
        while (ExampleHostActivity.lastResult == null && screen < 20) {
            settle()
            if (ExampleHostActivity.lastResult != null) break
            val texts = texts(rule.onAllNodes(isRoot()).fetchSemanticsNodes().last())
            println("Screen ${++screen}:\n  " + texts.joinToString("\n  "))
            val action = ACTIONS.firstOrNull { rule.onAllNodes(hasText(it) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
                ?: break
            println("  -> tap \"$action\"")
            // A click action, not a touch: Robolectric's small screen can leave the button below the fold.
            rule.onAllNodes(hasText(action) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        }
        println("The host received: ${ExampleHostActivity.lastResult}")
        sdkUi.close()
        backend.stop()
    }

    /** The texts of [node] and its children, top to bottom as the tree holds them. */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")) + node.children.flatMap(::texts)

    /** Lets the SDK's calls to the stub and the screen's recomposition finish. */
    private fun settle() {
        repeat(25) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        rule.waitForIdle()
    }

    private companion object {
        /** The main action of each screen the example can reach, in the order a user would take them. */
        val ACTIONS = listOf("Start without a scenario", "Passport", "Confirm", "Continue", "Close", "Done")
    }
}
