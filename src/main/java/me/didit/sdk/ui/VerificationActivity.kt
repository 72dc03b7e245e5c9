package me.didit.sdk.ui

import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import me.didit.sdk.DiditSdk
import me.didit.sdk.VerificationError
import me.didit.sdk.VerificationResult
import me.didit.sdk.core.localization.CopyOverrideResources
import me.didit.sdk.core.localization.CopyOverrides
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.ui.components.animationsDisabled
import me.didit.sdk.ui.screens.StartAccessGate
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Internal Activity for displaying verification UI.
 *
 * Runs in the SDK's language without touching the process-global app language:
 * - **Off-tree content (dialogs, sheets, popups):** those attach to the Activity, so both
 *   [Resources] and the base Context are localized to the SDK language ([getResources],
 *   [attachBaseContext]).
 * - **Compose content:** the tree receives the swapped configuration and layout direction
 *   through composition locals (`LocalConfiguration` + `LocalLayoutDirection`).
 */
class VerificationActivity : ComponentActivity(), me.didit.sdk.ui.LanguageSwitcher {

    // Receives the PixelCopy result during an in-SDK language switch.
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    /** The SDK's runtime language; Compose reads it to build the swapped configuration. */
    private var language by mutableStateOf(SupportedLanguage.fromDeviceLocale())

    /** Bumped whenever the system configuration changes. */
    private var configurationVersion by mutableIntStateOf(0)

    /**
     * Localized [Resources] set after a language switch or configuration change; until then
     * [getResources] falls back to the Activity's own resources.
     */
    private var languageResources: Resources? = null

    /**
     * The base [android.content.Context] before localization, captured in [attachBaseContext].
     * Language switches derive their new config-context from it so localizations never stack.
     */
    private var unlocalizedBase: android.content.Context? = null

    override fun attachBaseContext(newBase: android.content.Context) {
        // Capture the unlocalized base FIRST (used by switchTo), then apply the SDK language.
        unlocalizedBase = newBase
        // Resolve the language before the base context is attached.
        language = DiditSdk.configuration?.languageLocale
            ?: SupportedLanguage.fromDeviceLocale()
        // Localize the Activity's base Context so off-tree UI uses the SDK language too.
        super.attachBaseContext(localizedContext(newBase, language))
    }

    /**
     * A config-context for [language] (locale and layout direction set), wrapped in
     * [CopyOverrideResources] so publisher copy overrides apply on top of the
     * language-qualified resources.
     */
    private fun localizedContext(
        base: android.content.Context,
        language: SupportedLanguage,
    ): android.content.Context {
        val locale = parseLocale(language.androidResourceCode)
        val configuration =
            android.content.res.Configuration(base.resources.configuration).apply {
                setLocale(locale)
                // Layout direction comes from the locale, so an RTL language also mirrors dialogs
                // and other off-tree views.
                setLayoutDirection(locale)
            }
        // createConfigurationContext returns a new context and leaves base untouched.
        return CopyOverrideResources.wrap(base.createConfigurationContext(configuration))
    }

    /**
     * Compose's resources and the configuration copied in setContent both read through here. They
     * follow languageResources once it is set.
     */
    override fun getResources(): Resources = languageResources ?: super.getResources()

    /**
     * Switch the SDK's own UI language to [language] in place. Snapshot the current frame,
     * cover the window with it, swap the resources, then fade the snapshot out. With
     * animations disabled, below API 26, or when the snapshot fails, the swap is instant.
     */
    override fun switchTo(language: SupportedLanguage, onApply: () -> Unit) {
        val base = unlocalizedBase
        // Nothing to swap when there is no captured base or the language is already current. The
        // caller is still notified.
        if (base == null || language == this.language) {
            onApply()
            return
        }
        val decor = window.decorView
        // A zero-sized decor view cannot back a bitmap, so it skips the snapshot, as do pre-O
        // devices without PixelCopy.
        val canSnapshot =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !animationsDisabled(this) &&
            decor.width > 0 &&
            decor.height > 0
        if (!canSnapshot) {
            switchToCommit(language, base, onApply)
            return
        }
        // Allocating a full-window ARGB_8888 bitmap can throw, for example when memory is short. A
        // failed allocation falls back to the instant swap, so onApply still runs exactly once.
        val bitmap = runCatching {
            android.graphics.Bitmap.createBitmap(
                decor.width,
                decor.height,
                android.graphics.Bitmap.Config.ARGB_8888,
            )
        }.getOrNull() ?: run {
            switchToCommit(language, base, onApply)
            return
        }
        // The request itself can throw, and then no callback ever arrives. onFailure covers that
        // case, so each path commits exactly once.
        runCatching {
            android.view.PixelCopy.request(
                window,
                android.graphics.Rect(0, 0, decor.width, decor.height),
                bitmap,
                { result ->
                    if (result != android.view.PixelCopy.SUCCESS) {
                        // The copy failed, so the bitmap is never shown and the swap happens
                        // without a cross-fade.
                        switchToCommit(language, base, onApply)
                        return@request
                    }
                    val overlay = android.widget.ImageView(this).apply {
                        setImageBitmap(bitmap)
                        // Non-clickable, so touches during the fade fall through to the live
                        // content underneath. It is also hidden from accessibility so the stale
                        // frame is never announced.
                        isClickable = false
                        importantForAccessibility =
                            android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }
                    val content = findViewById<android.view.ViewGroup>(android.R.id.content)!!
                    // Added last, so it draws above the Compose view and hides the re-languaging
                    // behind it.
                    content.addView(
                        overlay,
                        android.view.ViewGroup.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        ),
                    )
                    // Commit while the snapshot covers the window: the Compose tree re-languages
                    // behind it, then the snapshot fades out over the new content.
                    switchToCommit(language, base, onApply)
                    // Posted so the fade starts on a later turn of the main looper, after the
                    // commit above has run. The end action removes the overlay, so no view or
                    // bitmap reference stays on the content view.
                    overlay.post {
                        overlay.animate()
                            .alpha(0f)
                            .setDuration(LANGUAGE_CROSS_FADE_MS)
                            .setInterpolator(
                                android.view.animation.PathInterpolator(0.16f, 1f, 0.3f, 1f)
                            )
                            .withEndAction { content.removeView(overlay) }
                            .start()
                    }
                },
                mainHandler,
            )
        }.onFailure {
            // A failed snapshot request falls back to the instant swap.
            switchToCommit(language, base, onApply)
        }
    }

    /** Applies [lang] on both layers (Activity resources + Compose tree), then tells the caller. */
    private fun switchToCommit(
        lang: SupportedLanguage,
        base: android.content.Context,
        onApply: () -> Unit,
    ) {
        // Recorded in DiditSdk before the local swap, so attachBaseContext picks up the same
        // language after a recreate.
        DiditSdk.updateLanguage(lang)
        // Resources served by getResources() now resolve in the new language.
        languageResources = localizedContext(base, lang).resources
        // Must follow the languageResources assignment. The state change makes setContent copy
        // resources.configuration, which has to be the new language's by then.
        language = lang // triggers Compose recomposition
        onApply()
    }

    /** Parses codes such as "pt-BR" into language and region; plain codes become a language-only locale. */
    private fun parseLocale(androidCode: String): java.util.Locale =
        when {
            androidCode.contains("-") -> {
                val parts = androidCode.split("-")
                // "pt-BR" becomes Locale("pt", "BR"). Only the first two dash-separated parts are
                // used.
                java.util.Locale(parts[0], parts[1])
            }
            else -> java.util.Locale(androidCode)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Recreated without session state (e.g. after process death) and not on the start
        // screens: the flow cannot continue, so end it with NotInitialized.
        if (DiditSdk.sessionStepData == null && !DiditSdk.isShowingStartScreens()) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[VerificationActivity] Recreated without session state (process death) - ending flow")
            }
            DiditSdk.completeVerification(
                VerificationResult.Failed(
                    VerificationError.NotInitialized,
                    null,
                ),
            )
            finish()
            return
        }

        // Log language - resources are already localized via attachBaseContext.
        val localeList = resources.configuration.locales
        val locale = localeList.get(0)
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[VerificationActivity] onCreate with locale: $locale")
        }

        // Theme follows the device's dark or light setting, read from this Activity's
        // configuration.
        ThemeManager.followDevice(resources.configuration)
        // Draw behind the system bars.
        enableEdgeToEdge()

        // Registered disabled and does nothing, so back presses keep the default handling.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(false) {
            // Intentionally empty. The callback stays disabled and is never invoked.
            override fun handleOnBackPressed() {}
        })

        setContent {
            me.didit.sdk.ui.theme.SyncSystemBarIconAppearance(window)
            // Re-read the configuration - and thus every `stringResource`/`Configuration`
            // consumer below - whenever the language flips or the system configuration
            // changes. Untouched when neither is bumped, so a plain recomposition keeps the
            // same Configuration identity.
            val lang = language
            // A fresh Configuration copy gives LocalConfiguration a new identity, so consumers
            // re-read strings only when one of the keys changes.
            val configuration = remember(lang, configurationVersion) {
                android.content.res.Configuration(resources.configuration)
            }
            // Keyed on the language only, since a system configuration change does not alter the
            // SDK's direction.
            val layoutDirection = remember(lang) {
                val rtl =
                    android.text.TextUtils.getLayoutDirectionFromLocale(
                        parseLocale(lang.androidResourceCode),
                    ) == android.util.LayoutDirection.RTL
                if (rtl) androidx.compose.ui.unit.LayoutDirection.Rtl
                else androidx.compose.ui.unit.LayoutDirection.Ltr
            }
            androidx.compose.runtime.CompositionLocalProvider(
                androidx.compose.ui.platform.LocalConfiguration provides configuration,
                androidx.compose.ui.platform.LocalLayoutDirection provides layoutDirection,
                me.didit.sdk.ui.LocalLanguageSwitcher provides this@VerificationActivity,
            ) {
                StartAccessGate(
                    {
                        // The first callback leaves the start screens in DiditSdk before closing.
                        // The plain finish callback does not.
                        DiditSdk.leaveStart()
                        finish()
                    },
                    ::finish,
                ) {
                    VerificationFlow { result ->
                        if (SdkLogger.isEnabled) {
                            Log.i("DiditSDK", "[VerificationActivity] Flow completed: $result")
                        }
                        DiditSdk.completeVerification(result)
                        finish() // Close the activity when verification is complete
                    }
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        ThemeManager.followDevice(newConfig)
        // Re-apply the SDK language to the cached Resources and bump the configuration state
        // so the Compose layer rebuilds its configuration with the SDK language.
        unlocalizedBase?.let { languageResources = localizedContext(it, language).resources }
        // Bumped after languageResources is replaced, so the Compose layer copies the re-localized
        // configuration rather than the raw system one.
        configurationVersion++
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only drop copy overrides on a real finish, not on a configuration-change recreate.
        if (isFinishing) CopyOverrides.clear()
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[VerificationActivity] onDestroy")
        }
    }
}
