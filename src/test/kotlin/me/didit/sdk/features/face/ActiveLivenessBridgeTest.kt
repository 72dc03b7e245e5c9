/*
 * Tests the two ways the active liveness web view reports back to the step, and the intro's
 * handling of a cancel. The first test finds the WebView that Compose created and calls its
 * registered sdkBridge interface with raw messages. It then feeds result links to the WebView's
 * client and idles the main looper so the posted callbacks run. The second test triggers the
 * coordinator's cancel and reads the intro.
 */
package me.didit.sdk.features.face

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.features.face.ui.FaceIntroScreen
import me.didit.sdk.features.face.webview.ActiveLivenessWebView
import me.didit.sdk.features.face.webview.SdkBridgeInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Robolectric's WebView runs no page: the test sends the messages and the result link the page would. */
@RunWith(RobolectricTestRunner::class)
class ActiveLivenessBridgeTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Depth-first search of the view tree for the first WebView; returns null when the tree holds
     * none.
     */
    private fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    @Test
    fun thePagesReadySignalAndItsResultLinkReachTheStep() {
        var ready = 0
        var completed = false
        var error: String? = null
        rule.setContent {
            ActiveLivenessWebView("${ApiConfig.webUrl}/en/session/t", false, { ready++ }, { completed = true }, { code, _ -> error = code })
        }
        rule.waitForIdle()
        val webView = find(rule.activity.window.decorView)!!
        val bridge = shadowOf(webView).getJavascriptInterface("sdkBridge") as SdkBridgeInterface
        // Of the three messages only the ready event counts: malformed JSON and cameraReady leave
        // the counter alone, so it ends at 1.
        bridge.postMessage("not json")
        bridge.postMessage("""{"event":"cameraReady"}""")
        bridge.postMessage("""{"event":"ready"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ready)
        val client = shadowOf(webView).webViewClient
        @Suppress("DEPRECATION")
        client.shouldOverrideUrlLoading(webView, "${ApiConfig.webUrl}/sdk-result?status=failed&code=face_not_found")
        client.shouldOverrideUrlLoading(webView, "${ApiConfig.webUrl}/sdk-result?status=success")
        shadowOf(Looper.getMainLooper()).idle()
        // One result per page: the success after the failure is dropped.
        assertEquals("face_not_found", error)
        assertFalse(completed)
    }

    @Test
    fun aCancelledActiveLivenessBringsTheIntroBackWithItsMessage() {
        // A fresh coordinator; the cancel is sent only after the intro has been composed with it.
        val coordinator = FaceCoordinator()
        rule.setContent { FaceIntroScreen(coordinator, currentFeatureIndex = 0, totalFeatures = 1, onContinue = {}) }
        coordinator.handleActiveLivenessCancelled()
        // The message shows, while the coordinator's is cleared (which releases Continue).
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Face verification was cancelled.").fetchSemanticsNodes().isNotEmpty() }
        assertNull(coordinator.errorToastMessage.value)
    }
}
