package me.didit.sdk.features.face.webview

import android.webkit.PermissionRequest
import me.didit.sdk.core.network.ApiConfig
import java.net.URI

/**
 * Pure decisions that secure the active-liveness WebView.
 *
 * These are the allow/block rules applied to navigations and permission requests
 * made by the hosted flow. They take only primitives.
 *
 * Everything below resolves to [ApiConfig.webUrl] unless an override is passed in.
 */
object LivenessWebViewPolicy {

    /**
     * How a single navigation should be treated.
     */
    enum class Navigation {
        /** Let the WebView load it (sub-frame navigation or in-origin). */
        LOAD,
        /** Our own verification result: complete the session. */
        RESULT,
        /** Off-origin http/https link: hand it to the system browser. */
        OPEN_EXTERNALLY,
        /** Off-origin with any other scheme (javascript:, intent:, content:, ...): drop it silently. */
        BLOCK
    }

    /**
     * Whether [url] belongs to the trusted Didit host: same scheme, host and port
     * as [webBaseUrl]. Anything else is off-origin.
     */
    fun isDiditOrigin(url: String?, webBaseUrl: String = ApiConfig.webUrl): Boolean {
        if (url == null) return false
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        // Both URIs need a non-null host. Two host-less URIs would otherwise match, because
        // Kotlin's equals on nullable strings treats two nulls as equal.
        val web = URI(webBaseUrl)
        return uri.scheme.equals(web.scheme, ignoreCase = true) &&
            uri.host != null &&
            uri.host.equals(web.host, ignoreCase = true) &&
            port(uri) == port(web)
    }

    /**
     * Decides what to do with a navigation.
     *
     * Navigations outside the main frame always load. A main-frame navigation on
     * the Didit origin loads, or is a result when its path contains `/sdk-result`.
     * The path check runs after the origin check, so a foreign host whose path
     * happens to be `/sdk-result` is NOT a verification result.
     *
     * Off-origin main-frame navigations with an https/http scheme are handed to
     * the system browser; all others are dropped silently.
     */
    fun navigation(
        url: String,
        isMainFrame: Boolean,
        webBaseUrl: String = ApiConfig.webUrl
    ): Navigation {
        // A URL that fails to parse leaves uri null. Off-origin it then falls to BLOCK, since no
        // scheme can be read.
        val uri = runCatching { URI(url) }.getOrNull()
        // Sub-frame navigations return before any origin check.
        if (!isMainFrame) return Navigation.LOAD
        if (!isDiditOrigin(url, webBaseUrl)) {
            return if (uri?.scheme?.lowercase() in setOf("https", "http")) {
                Navigation.OPEN_EXTERNALLY
            } else {
                Navigation.BLOCK
            }
        }
        // This is a substring test, so "/x/sdk-result/y" also counts. The query is not examined.
        if (uri?.path?.contains("/sdk-result") == true) return Navigation.RESULT
        return Navigation.LOAD
    }

    /**
     * Checks the WebView resources the page may access: the whole request is
     * denied when it is empty, when any resource falls outside camera (and audio,
     * if [audioAllowed]), or when it comes from off-origin.
     *
     * Returns [requested] when the request may proceed, or null to deny it entirely.
     */
    fun grantable(
        origin: String?,
        requested: Array<String>,
        audioAllowed: Boolean,
        webBaseUrl: String = ApiConfig.webUrl
    ): Array<String>? {
        val cameraOnly = setOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        val allowed = cameraOnly +
            (if (audioAllowed) setOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE) else emptySet())
        // Failing shut is safer than waving an empty grant through.
        if (requested.isEmpty()) return null
        // One resource outside the allowed set denies the whole request; nothing is partly
        // granted.
        if (!allowed.containsAll(requested.toList())) return null
        // A null or unparseable origin is denied.
        return if (isDiditOrigin(origin, webBaseUrl)) requested else null
    }

    /** Port of [uri], falling back to the scheme's default when the URI carries none. */
    private fun port(uri: URI): Int = when {
        uri.port != -1 -> uri.port
        // An https URI with no port is treated as 443.
        uri.scheme.equals("https", ignoreCase = true) -> 443
        uri.scheme.equals("http", ignoreCase = true) -> 80
        else -> -1
    }
}
