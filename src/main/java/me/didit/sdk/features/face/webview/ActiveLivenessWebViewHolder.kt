package me.didit.sdk.features.face.webview

import android.webkit.WebView

/**
 * Holds the WebView instance for active liveness verification so it survives
 * Compose recomposition caused by permission state changes.
 */
internal class ActiveLivenessWebViewHolder {
    /**
     * The WebView instance, null when not yet created.
     */
    var webView: WebView? = null

    /**
     * Last URL passed to [WebView.loadUrl] on [webView].
     */
    var loadedUrl: String? = null

}
