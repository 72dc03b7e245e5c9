package me.didit.sdk.features.face.webview

import android.util.Log
import android.webkit.JavascriptInterface
import me.didit.sdk.core.utils.SdkLogger
import org.json.JSONObject

/**
 * `window.DiditSDK` bridge: the Kotlin half of `addJavascriptInterface`.
 *
 * [onMessage] runs on the JavaBridge thread for Android WebView. Do not add code here
 * that assumes the Main thread.
 */
internal class SdkBridgeInterface(private val onMessage: (String) -> Unit) {

    @JavascriptInterface
    fun postMessage(message: String) {
        try {
            val json = JSONObject(message)
            // A missing "event" gives "" and is dropped; non-string values are turned into their
            // string form.
            val event = json.optString("event", "")
            if (event.isNotEmpty()) {
                onMessage(event)
            }
        } catch (_: Exception) {
            // Raw WebView input must never crash the host app.
            if (SdkLogger.isEnabled) {
                // The whole raw message is written to the log.
                Log.w("DiditSDK", "[SdkBridge] Failed to parse message: $message")
            }
        }
    }
}
