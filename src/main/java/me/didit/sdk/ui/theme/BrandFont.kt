package me.didit.sdk.ui.theme

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.WhiteLabelConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * White-label typography: a theme font loaded from the stylesheet at the config's `fontUrl`.
 *
 * Each requested weight is its own [WebFont], loaded asynchronously. A face that cannot be loaded
 * resolves to a `null` typeface.
 */
internal object BrandFont {
    /** The default family; no stylesheet is requested for it. */
    private const val DEFAULT_FAMILY = "Inter"

    /** One [WebFont] per requested weight, or null when there is no usable stylesheet. */
    fun family(config: WhiteLabelConfig?): FontFamily? {
        config ?: return null
        val weights = weights(config.fontWeights)
        // A null here means no brand font, not an empty family.
        val stylesheet = stylesheetUrl(config.fontUrl, config.fontFamily, weights) ?: return null
        return FontFamily(weights.map { WebFont(stylesheet, FontWeight(it)) })
    }

    /** The distinct valid weights (1..1000) in ascending order, regular when none is valid. */
    fun weights(raw: List<String>): List<Int> {
        // Example: [" 700", "bold", "400", "700", "1200"] becomes [400, 700].
        val explicit =
            raw
                .mapNotNull { it.trim().toIntOrNull()?.takeIf { weight -> weight in 1..1000 } }
                .distinct()
                .sorted()
        return explicit.ifEmpty { listOf(REGULAR) }
    }

    /** A stylesheet carrying the requested weights, or null when there is no usable sheet. */
    fun stylesheetUrl(
        fontUrl: String?,
        fontFamily: String,
        weights: List<Int>,
    ): String? {
        val url = fontUrl?.trim().orEmpty()
        // Only https sheets are used, and the default family is never fetched, so either case
        // yields no brand family.
        if (!url.startsWith("https://") || fontFamily.trim().equals(DEFAULT_FAMILY, ignoreCase = true)) {
            return null
        }
        // Weights are appended as a `:wght@` list, e.g. ":wght@400;700".
        return "$url:wght@${weights.joinToString(";")}"
    }

    /** The face a brand sheet carries at [weight]: its upright `src`. Null when it has none. */
    fun faceUrl(
        stylesheet: String,
        weight: Int,
    ): String? =
        FACE
            .findAll(stylesheet)
            .map { it.groupValues[1] }
            .firstNotNullOfOrNull { face ->
                val faceWeight = Regex("""font-weight:\s*(\d+)""").find(face)?.groupValues?.get(1)?.toIntOrNull()
                val italic = Regex("""font-style:\s*italic""").containsMatchIn(face)
                // Italic faces are skipped and the weight must match exactly; no nearest weight is
                // tried.
                if (faceWeight != weight || italic) return@firstNotNullOfOrNull null
                Regex("""src:\s*url\(\s*['"]?([^'")\s]+)""")
                    .find(face)
                    ?.groupValues
                    ?.get(1)
            }

    /** One face of the brand sheet: the stylesheet URL and the [weight] to pick from it. */
    internal data class WebFont(
        val stylesheet: String,
        override val weight: FontWeight,
    ) : AndroidFont(FontLoadingStrategy.Async, Loader, FontVariation.Settings(weight, FontStyle.Normal)) {
        /**
         * Always upright, matching the variation settings passed above.
         */
        override val style: FontStyle
            get() = FontStyle.Normal
    }

    private object Loader : AndroidFont.TypefaceLoader {
        override suspend fun awaitLoad(
            context: Context,
            font: AndroidFont,
        ): Typeface? =
            withContext(Dispatchers.IO) {
                // Only WebFont is built with this loader, so the cast holds.
                val web = font as WebFont
                runCatching {
                    // The sheet is downloaded once per URL and reused for other weights. Weights
                    // loading at once may each fetch it, and the last store wins.
                    val css = stylesheets[web.stylesheet] ?: String(get(web.stylesheet)).also { stylesheets[web.stylesheet] = it }
                    // Throws inside runCatching, so a missing weight becomes a null typeface, not
                    // a crash.
                    val face = faceUrl(css, web.weight.weight) ?: throw IllegalStateException("no face of weight ${web.weight.weight}")
                    Typeface.createFromFile(cached(context, face))
                }.onFailure {
                    // The failure is logged only when SDK logging is on, and the face resolves to
                    // null.
                    if (SdkLogger.isEnabled) Log.w("DiditSDK", "White-label font not loaded (${web.weight.weight}): ${it.message}")
                }.getOrNull()
            }

        /** The face file in the cache directory, keyed by the SHA-256 of its URL; downloaded on first use. */
        private fun cached(
            context: Context,
            url: String,
        ): File {
            // The 64-character hex name is stable for a URL, so a later run reuses the file.
            val name = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
            val directory = File(context.cacheDir, "didit-fonts").apply { mkdirs() }
            val file = File(directory, "$name.ttf")
            // A non-empty .ttf only appears through the rename below, so it holds a finished
            // download.
            if (file.length() > 0) return file
            val partial = File.createTempFile(name, ".part", directory)
            // Writing to this load's own .part first keeps a failed download from leaving a
            // truncated .ttf.
            try {
                partial.writeBytes(get(url))
                if (!partial.renameTo(file)) error("cannot store the font")
            } finally {
                partial.delete()
            }
            return file
        }

        /**
         * With the Async strategy Compose waits on awaitLoad, so nothing loads here.
         */
        override fun loadBlocking(
            context: Context,
            font: AndroidFont,
        ): Typeface? = null
    }

    private val stylesheets = ConcurrentHashMap<String, String>()

    /**
     * Built only when the first brand font or sheet is fetched.
     */
    private val client by lazy {
        OkHttpClient
            .Builder()
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Throws on a non-2xx status or a missing body; every caller runs inside runCatching.
     */
    private fun get(url: String): ByteArray =
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            response.body?.bytes() ?: error("empty body")
        }

    /** One match per `@font-face` block; group 1 is its body. */
    private val FACE = Regex("""@font-face\s*\{([^}]*)\}""")

    private const val REGULAR = 400
}
