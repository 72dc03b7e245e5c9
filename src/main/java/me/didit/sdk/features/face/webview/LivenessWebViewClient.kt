package me.didit.sdk.features.face.webview

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.utils.SdkLogger
import java.io.ByteArrayInputStream

/**
 * Custom WebViewClient that filters navigation events and enforces origin locking.
 *
 * This client:
 * 1. Opens off-origin http/https main-frame navigation in the system browser and blocks other schemes
 * 2. Detects SDK result URLs (/sdk-result) on the Didit origin and hands them to onSdkResult
 * 3. Cuts off a main frame that leaves the Didit origin
 * 4. Reports critical errors via the onFailure callback
 * 5. Injects camera detection JS once a Didit page has finished loading
 */
class LivenessWebViewClient(
    /**
     * Didit web origin used to compute the allowed host. Defaults to [ApiConfig.webUrl].
     */
    private val webBaseUrl: String = ApiConfig.webUrl,
    /** Called when an SDK result URL is detected - provides the result Uri */
    private val onSdkResult: (Uri) -> Unit,
    /** Called when a critical loading error occurs */
    private val onFailure: (String, String?) -> Unit
) : WebViewClient() {

    /**
     * Override for API 24+ - called before every navigation (redirect or clicked link).
     * Returns true if the navigation should be blocked or handled externally.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Only the main-frame flag is forwarded, so the policy lets sub-frame navigations load
        // without any origin check.
        return handleNavigation(view, request.url, request.isForMainFrame)
    }

    /**
     * Override for API < 24 - deprecated callback with String URL.
     */
    @Deprecated("Called on API 23 only; the request overload covers API 24+")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // This callback carries no frame information, so every URL is judged by the stricter
        // main-frame rules.
        return handleNavigation(view, Uri.parse(url), isMainFrame = true)
    }

    /**
     * Shared navigation logic for both API 24+ and API < 24 paths.
     * Returns true if the navigation was blocked or handled externally.
     *
     * The sdk-result detection and the allow/block decision live in
     * [LivenessWebViewPolicy]; this method only acts on the outcome.
     */
    private fun handleNavigation(view: WebView, uri: Uri, isMainFrame: Boolean): Boolean {
        // Returning true cancels the WebView's own load; false lets it go ahead.
        return when (LivenessWebViewPolicy.navigation(uri.toString(), isMainFrame, webBaseUrl)) {
            LivenessWebViewPolicy.Navigation.LOAD -> false
            LivenessWebViewPolicy.Navigation.RESULT -> {
                // The result page itself is never loaded; the callback gets the full Uri, query
                // included.
                onSdkResult(uri)
                true
            }
            LivenessWebViewPolicy.Navigation.OPEN_EXTERNALLY -> {
                if (SdkLogger.isEnabled) {
                    // Only scheme and host are logged, so path and query stay out of the log.
                    Log.w("DiditSDK", "[ActiveLivenessWebView] Opening off-origin navigation in the browser: ${uri.scheme}://${uri.host}")
                }
                // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. Any failure,
                // such as no app handling the Uri, is swallowed and the navigation still counts as
                // handled.
                runCatching {
                    val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    view.context.startActivity(intent)
                }
                true
            }
            LivenessWebViewPolicy.Navigation.BLOCK -> {
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "[ActiveLivenessWebView] Blocked navigation off the Didit origin: ${uri.scheme}://${uri.host}")
                }
                true
            }
        }
    }

    /**
     * True when this URL is a navigation off the Didit origin that must be cut off.
     * `about:blank` is our own recovery step, so it is never treated as off-origin.
     */
    private fun isOffOrigin(url: String?): Boolean =
        url != BLANK && !LivenessWebViewPolicy.isDiditOrigin(url, webBaseUrl)

    /**
     * Mid-flow cross-origin redirects are not user clicks, so [shouldOverrideUrlLoading]
     * may never see them. This blocks a main-frame resource off the Didit origin
     * before it loads.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        // The exemption for about:blank is an exact string match, so the recovery page is not
        // refused here. Off-origin main-frame requests get an empty 403 in place of the network
        // response.
        if (request.isForMainFrame && isOffOrigin(request.url.toString())) {
            return WebResourceResponse(
                "text/plain", "utf-8", 403, "Forbidden",
                emptyMap(), ByteArrayInputStream(ByteArray(0))
            )
        }
        return null
    }

    /**
     * If the main frame has left the Didit origin, stop it immediately, replace it
     * with `about:blank` and report the failure.
     */
    override fun onPageStarted(view: WebView, startedUrl: String?, favicon: Bitmap?) {
        super.onPageStarted(view, startedUrl, favicon)

        if (isOffOrigin(startedUrl)) {
            val uri = startedUrl?.let(Uri::parse)
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[ActiveLivenessWebView] Main frame left the Didit origin: ${uri?.scheme}://${uri?.host}")
            }
            // Stop first so the off-origin page goes no further, then swap in the blank page.
            view.stopLoading()
            // Load the blank page after the current callback returns.
            Handler(Looper.getMainLooper()).post { view.loadUrl(BLANK) }
            // Failure is reported at once, before the blank page has loaded.
            onFailure("network_error", "Navigation left the verification origin")
        }
    }

    override fun onPageFinished(view: WebView, finishedUrl: String?) {
        super.onPageFinished(view, finishedUrl)

        // Inject JS to detect camera failures, only into pages on the Didit origin
        if (LivenessWebViewPolicy.isDiditOrigin(finishedUrl, webBaseUrl)) {
            injectCameraDetectionScript(view)
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Only report failures for the main frame, not for sub-resources
        if (request.isForMainFrame) {
            // A null description is passed to onFailure as null and only logged as "unknown".
            val description = error.description?.toString()
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[ActiveLivenessWebView] Navigation error: ${description ?: "unknown"}")
            }
            onFailure("network_error", description)
        }
    }

    private companion object {
        /** `about:blank` is our own recovery step, never treated as off-origin. */
        private const val BLANK = "about:blank"
    }
}
