/*
 * Hosts a full-screen WebView inside Compose that loads the verification page and reports
 * readiness once and a result once. Readiness can come from the JavaScript bridge, from a load
 * failure or from a five-second timer, and each path calls the same guarded signalReady lambda
 * through the main-thread handler. Results come from LivenessWebViewClient, either as a redirect
 * URL parsed by handleSdkResult or as a failure code, and a second flag keeps only the first. The
 * holder keeps the view and the last loaded URL, so update can reload on a URL change and dispose
 * can destroy the view. injectCameraDetectionScript is a separate helper that watches the page for
 * a playing video and posts cameraReady to the bridge.
 */
package me.didit.sdk.features.face.webview

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import kotlinx.coroutines.delay

import me.didit.sdk.core.utils.SdkLogger

/**
 * WebView composable for active liveness verification.
 *
 * Loads the hosted face verification page and handles:
 * - JS bridge detection of camera readiness
 * - Custom redirect URL interception for results
 * - 5-second timeout fallback for ready detection
 * - Lifecycle management (dispose cleans up WebView)
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ActiveLivenessWebView(
    url: String,
    audioAllowed: Boolean,
    onReady: () -> Unit,
    onComplete: () -> Unit,
    onError: (code: String, message: String?) -> Unit
) {
    // Callbacks that may arrive off the main thread are posted through this handler, so the flags
    // and the caller's lambdas are touched on the main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // The WebView clients are built once in factory, so they read these State holders at call time
    // to reach the latest lambdas the caller passed, not the ones from the first composition.
    val onReadyState = rememberUpdatedState(onReady)
    val onCompleteState = rememberUpdatedState(onComplete)
    val onErrorState = rememberUpdatedState(onError)
    val holder = remember { ActiveLivenessWebViewHolder() }

    // Guard: only signal ready once
    val hasSignaledReady = remember { mutableStateOf(false) }
    // Guard: only signal one result per WebView session
    val resultReported = remember { mutableStateOf(false) }

    // The key is a stable State object, so this lambda is built once. The first call sets the flag
    // and invokes onReady, and later calls from the bridge, timer or failure path do nothing until
    // update resets the flag.
    val signalReady = remember(onReadyState) {
        {
            if (!hasSignaledReady.value) {
                hasSignaledReady.value = true
                onReadyState.value()
            }
        }
    }

    // 5-second timeout fallback - signals ready if no signal received
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition and is not restarted when
        // update loads a new URL. If the page loads at t=0 and the bridge stays silent, ready is
        // signaled at about t=5s.
        delay(5_000)
        if (!hasSignaledReady.value) {
            if (SdkLogger.isEnabled) {
                Log.i("ExampleSDK", "[ActiveLivenessWebView] 5s timeout - auto-signaling ready")
            }
            mainHandler.post { signalReady() }
        }
    }

    AndroidView(
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    mediaPlaybackRequiresUserGesture = false
                    allowFileAccess = false
                    allowContentAccess = false
                    javaScriptCanOpenWindowsAutomatically = true
                    loadWithOverviewMode = true
                    useWideViewPort = true
                }

                setBackgroundColor(android.graphics.Color.BLACK)
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false

                // Register JS bridge for camera detection
                addJavascriptInterface(
                    SdkBridgeInterface { event ->
                        if (event == "ready" || event == "cameraReady") {
                            if (SdkLogger.isEnabled) {
                                Log.i("ExampleSDK", "[ActiveLivenessWebView] JS bridge signaled: $event")
                            }
                            // Only the "ready" and "cameraReady" events count, and any other event
                            // string is ignored.
                            mainHandler.post { signalReady() }
                        }
                    },
                    "sdkBridge"
                )

                // WebView client with result redirect interception
                webViewClient = LivenessWebViewClient(
                    onSdkResult = { resultUrl ->
                        if (!resultReported.value) {
                            // The flag is set before parsing, so a second redirect in the same
                            // session is dropped even when the first one reported an error.
                            resultReported.value = true
                            handleSdkResult(resultUrl, onCompleteState.value, onErrorState.value)
                        }
                    },
                    onFailure = { code, message ->
                        mainHandler.post { signalReady() }
                        if (!resultReported.value) {
                            resultReported.value = true
                            // Readiness is posted to the same handler just before this, so onReady
                            // runs ahead of onError when it has not fired yet, and the caller does
                            // not wait for the timer.
                            mainHandler.post { onErrorState.value(code, message) }
                        }
                    }
                )

                // WebChromeClient for camera and microphone permission handling.
                // Audio is only granted when the session allows it ([audioAllowed]).
                webChromeClient = object : WebChromeClient() {
                    override fun onPermissionRequest(request: PermissionRequest) {
                        val origin = request.origin?.toString()
                        val resources = request.resources
                        // A null result means deny. Otherwise only the returned resources are
                        // granted, not necessarily everything in request.resources.
                        val allowedResources = LivenessWebViewPolicy.grantable(
                            origin = origin,
                            requested = resources,
                            audioAllowed = audioAllowed
                        )
                        if (allowedResources != null) {
                            if (SdkLogger.isEnabled) {
                                Log.i("ExampleSDK", "[ActiveLivenessWebView] Granting permission: ${allowedResources.joinToString()}")
                            }
                            request.grant(allowedResources)
                        } else {
                            if (SdkLogger.isEnabled) {
                                Log.w("ExampleSDK", "[ActiveLivenessWebView] Denying permission: ${request.resources.joinToString()} for ${request.origin}")
                            }
                            request.deny()
                        }
                    }
                }

                // Load the verification URL
                if (SdkLogger.isEnabled) {
                    Log.i("ExampleSDK", "[ActiveLivenessWebView] Loading URL: $url")
                }
                // loadedUrl is set before loading so that update, which runs after factory, sees a
                // matching URL and does not load the page a second time.
                holder.loadedUrl = url
                loadUrl(url)

                // Kept so the dispose step can reach the view, since AndroidView does not hand it
                // back.
                holder.webView = this
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { webView ->
            if (holder.loadedUrl != url) {
                // A new URL starts a fresh session, so both guards are reset and the new page can
                // signal ready and report a result again.
                hasSignaledReady.value = false
                resultReported.value = false
                if (SdkLogger.isEnabled) {
                    Log.i("ExampleSDK", "[ActiveLivenessWebView] Loading URL: $url")
                }
                holder.loadedUrl = url
                webView.loadUrl(url)
            }
        }
    )

    // Lifecycle: clean up WebView when leaving composition
    DisposableEffect(Unit) {
        onDispose {
            if (SdkLogger.isEnabled) {
                Log.i("ExampleSDK", "[ActiveLivenessWebView] Disposing WebView")
            }
            holder.webView?.apply {
                // Loading is stopped before destroy releases the WebView's native resources, and
                // both holder fields are cleared so no reference to the destroyed view remains.
                stopLoading()
                destroy()
            }
            holder.webView = null
            holder.loadedUrl = null
        }
    }
}

/**
 * Parses the SDK redirect URL and reports the result.
 *
 * Reads the `status`, `code` and `message` query parameters.
 */
private fun handleSdkResult(
    resultUrl: Uri,
    onComplete: () -> Unit,
    onError: (code: String, message: String?) -> Unit
) {
    // getQueryParameter returns the decoded value, or null when the parameter is absent.
    val status = resultUrl.getQueryParameter("status")
    val code = resultUrl.getQueryParameter("code")
    val message = resultUrl.getQueryParameter("message")

    if (SdkLogger.isEnabled) {
        Log.i("ExampleSDK", "[ActiveLivenessWebView] SDK result: status=$status, code=$code")
    }

    // Only the exact value "success" completes. For example, status=failed&code=abc calls
    // onError("abc", null) when no message is present, and a missing code becomes "unknown".
    if (status == "success") {
        onComplete()
    } else {
        onError(code ?: "unknown", message)
    }
}

/**
 * MutationObserver JavaScript to detect video element insertion.
 * Sends postMessage to sdkBridge when camera feed is ready.
 * Also checks for existing video elements on execution.
 * 5-second timeout safety valve.
 */
fun injectCameraDetectionScript(webView: WebView) {
    // readyState >= 2 means the video has data for the current frame. If a video already
    // qualifies, the script returns at once. Otherwise a MutationObserver, set up only when
    // document.body exists, and a 200 ms poll both stop at the first success or after 5000 ms.
    val script = """
        (function() {
            var checkCamera = function() {
                var video = document.querySelector('video');
                if (video && video.readyState >= 2) {
                    if (window.sdkBridge) {
                        window.sdkBridge.postMessage(JSON.stringify({event: 'cameraReady'}));
                    }
                    return true;
                }
                return false;
            };
            if (checkCamera()) return;
            var observer = new MutationObserver(function(mutations) {
                if (checkCamera()) { observer.disconnect(); }
            });
            if (document.body) {
                observer.observe(document.body, { childList: true, subtree: true });
            }
            var interval = setInterval(function() {
                if (checkCamera()) { clearInterval(interval); observer.disconnect(); }
            }, 200);
            setTimeout(function() { clearInterval(interval); observer.disconnect(); }, 5000);
        })();
    """.trimIndent()

    // The script runs in whatever page is currently loaded, and the null callback discards its
    // return value.
    webView.evaluateJavascript(script, null)
}
