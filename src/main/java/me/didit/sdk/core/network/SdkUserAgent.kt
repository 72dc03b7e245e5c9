package me.didit.sdk.core.network

import android.content.res.Resources
import android.os.Build

/**
 * Builds the `User-Agent` sent on verification-service requests.
 *
 * Format:  `ExampleSDK-Android/<version> (Android <osRelease>; <model>[; Mobile])`,
 * where `; Mobile` is appended on non-tablet devices.
 */
object SdkUserAgent {

    /**
     * This is recomputed on every read, so the tablet check follows the current configuration.
     * Tablets close the parenthesis without "; Mobile".
     */
    val value: String
        get() = "ExampleSDK-Android/4.16.2 (Android ${printable(Build.VERSION.RELEASE)}; ${printable(Build.MODEL)}${if (isTablet()) ")" else "; Mobile)"}"

    private const val TABLET_MIN_WIDTH_DP = 600

    /** True when the smallest screen width is at least 600dp; false if it can't be read. */
    private fun isTablet(): Boolean =
        try {
            Resources.getSystem().configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP
        } catch (_: Throwable) {
            false
        }

    /** Keeps only printable ASCII, trimmed; "unknown" when nothing is left. */
    internal fun printable(s: String?): String {
        // Control and non-ASCII characters are dropped so the header value stays valid. For
        // example, a model "Pixel\t7" becomes "Pixel7".
        val t = (s ?: "").filter { it.code in 0x20..0x7E }.trim()
        return t.ifEmpty { "unknown" }
    }
}
