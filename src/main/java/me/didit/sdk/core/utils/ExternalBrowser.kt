package me.didit.sdk.core.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens [url] in a Custom Chrome Tab (falling back to a plain ACTION_VIEW intent
 * when no tab-capable browser is present), but only for http(s) links.
 *
 * [tag] is used for debug logging. Returns false — after logging — instead of
 * throwing when nothing can handle the link.
 *
 * Non-http(s) schemes such as `javascript:`/`file:`/`content:` are refused.
 */
internal fun openInBrowser(context: Context, url: String, tag: String): Boolean {
    val uri = Uri.parse(url)
    val scheme = uri.scheme
    // The comparison is exact, so a missing scheme or one written in another case, such as
    // "HTTPS", is refused as well.
    if (scheme != "https" && scheme != "http") {
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[$tag] Refusing to open a non-http URL")
        return false
    }
    return try {
        val customTabsIntent = CustomTabsIntent.Builder().build()
        // Starting an activity from a non-Activity context without a new task throws, so both
        // launch paths add this flag.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        customTabsIntent.launchUrl(context, uri)
        true
    } catch (e: Exception) {
        // Reached when the Custom Tab launch throws, for example when no activity handles it.
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e2: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[$tag] No browser available")
            false
        }
    }
}
