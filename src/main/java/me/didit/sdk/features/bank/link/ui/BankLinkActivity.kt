package me.didit.sdk.features.bank.link.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkPresenter
import me.didit.sdk.features.bank.link.withWesternDigits
import me.didit.sdk.ui.theme.DiditTheme
import me.didit.sdk.ui.theme.SyncSystemBarIconAppearance
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/**
 * Shows the bank-link flow for a presentation claimed from
 * [BankLinkPresenter].
 */
internal class BankLinkActivity : ComponentActivity() {

    /**
     * The flow this window claimed in [onCreate]; null if none was claimed.
     */
    private var boundFlow: BankLinkCoordinator? = null

    /**
     * This runs before onCreate, so the language comes from the companion field that present sets,
     * not from an intent extra.
     */
    override fun attachBaseContext(newBase: Context) {
        // Use the requested language (or the default one) with Western digits.
        val locale = withWesternDigits(language ?: Locale.getDefault())
        // Copies the base configuration so setting the locale leaves newBase's own configuration
        // unchanged.
        val configuration = Configuration(newBase.resources.configuration).apply {
            setLocale(locale)
        }
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra yields -1, which the check below treats as no presentation.
        val presentationId = intent.getLongExtra(EXTRA_PRESENTATION_ID, -1L)
        val coordinator = presentationId.takeIf { it >= 0 }?.let(BankLinkPresenter::claimFlow)
        // With no flow claimed, boundFlow stays null, so the lifecycle callbacks below do nothing
        // for this window.
        if (coordinator == null) {
            finish()
            return
        }
        boundFlow = coordinator
        // Registers this window so close and bringToFront can find it; a later window for the same
        // flow replaces the entry.
        activities[coordinator] = this

        // Follow the device theme from this window's configuration.
        ThemeManager.followDevice(resources.configuration)

        enableEdgeToEdge()
        setContent {
            SyncSystemBarIconAppearance(window)
            DiditTheme {
                BankLinkScreenHost(
                    coordinator = coordinator,
                    onClose = {
                        BankLinkPresenter.close(coordinator)
                        finish()
                    },
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Each visible window of a flow reports foreground and background to the presenter.
        boundFlow?.let(BankLinkPresenter::appWillEnterForeground)
    }

    override fun onStop() {
        super.onStop()
        boundFlow?.let(BankLinkPresenter::appDidEnterBackground)
    }

    override fun onDestroy() {
        boundFlow?.let { flow ->
            if (activities[flow] === this) activities.remove(flow)
        }
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_LANGUAGE = "bank_link_language"
        const val EXTRA_PRESENTATION_ID = "bank_link_presentation_id"

        // Set by present, read in attachBaseContext.
        private var language: Locale? = null

        /**
         * The windows on screen, keyed by the flow each one shows.
         *
         * An entry is removed when its window is destroyed or closed.
         */
        private val activities = mutableMapOf<BankLinkCoordinator, BankLinkActivity>()

        /**
         * Starts the window for [presentationId] in [language].
         */
        fun present(activity: Context, language: Locale, presentationId: Long) {
            // Set before starting, so the new window's attachBaseContext sees it.
            this.language = language
            activity.startActivity(
                Intent(activity, BankLinkActivity::class.java)
                    .putExtra(EXTRA_LANGUAGE, language.toLanguageTag())
                    .putExtra(EXTRA_PRESENTATION_ID, presentationId),
            )
        }

        /**
         * Closes the window behind [flow], if it is on screen.
         */
        fun close(flow: BankLinkCoordinator) {
            // Does nothing when no window is registered for flow.
            activities.remove(flow)?.finish()
        }

        /**
         * Brings the window showing [flow] back to the front for
         * [presentationId], if such a window is on screen.
         */
        fun bringToFront(context: Context, flow: BankLinkCoordinator, presentationId: Long) {
            // Starts nothing when no window for flow is registered.
            if (activities[flow] == null) return
            try {
                // SINGLE_TOP with CLEAR_TOP clears windows above the existing one and delivers the
                // intent to it instead of creating a new window.
                context.startActivity(
                    Intent(context, BankLinkActivity::class.java)
                        .putExtra(EXTRA_PRESENTATION_ID, presentationId)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP,
                        ),
                )
            } catch (error: RuntimeException) {
                // The failure is not raised; it is logged only when logging
                // is enabled.
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[BankLink] the flow could not come back over the bank's page: ${error.message}")
                }
            }
        }
    }
}
