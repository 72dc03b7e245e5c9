/*
 * Opens one investigator link in its own activity and closes it again. present stores a close
 * callback, then starts the activity with the link's fields and the API host packed into intent
 * extras. onCreate rebuilds the link from those extras and finishes at once if they are unusable.
 * Otherwise it creates an InvestigatorController, shows InvestigatorPage in the SDK theme and
 * starts the first load. onDestroy cancels the controller and, only when the activity is really
 * finishing, calls the close callback once.
 */
package me.didit.sdk.features.investigator

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import me.didit.sdk.DiditSdk
import me.didit.sdk.features.investigator.ui.InvestigatorPage
import me.didit.sdk.ui.theme.DiditTheme
import me.didit.sdk.ui.theme.SyncSystemBarIconAppearance
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Hosts the investigator page for an [InvestigatorLink].
 */
class InvestigatorActivity : ComponentActivity() {

    /**
     * Set only after the extras parse, so it stays null when onCreate finishes early, and
     * onDestroy then has nothing to cancel.
     */
    private var controller: InvestigatorController? = null

    companion object {
        private const val EXTRA_KIND = "investigator_kind"
        private const val EXTRA_ID = "investigator_id"
        private const val EXTRA_TOKEN = "investigator_token"
        private const val EXTRA_LANGUAGE = "investigator_language"
        private const val EXTRA_BASE_URL = "investigator_base_url"

        /** Invoked once when the activity finishes. */
        private var onClose: (() -> Unit)? = null

        /**
         * Opens the investigator page in a new activity task.
         * @param context Host context.
         * @param link The investigator link to open.
         * @param baseUrl The API host.
         */
        fun present(
            context: Context,
            link: InvestigatorLink,
            baseUrl: String,
            onClose: (() -> Unit)?,
        ) {
            // The callback lives in the companion, so all instances share one slot; calling
            // present again before the first activity closes replaces the earlier callback.
            this.onClose = onClose
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity, such
            // as an application context.
            val intent = intent(context, link, baseUrl)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * The kind is stored by its enum name so onCreate can rebuild it with valueOf; language
         * may be null and is passed through as is.
         */
        fun intent(
            context: Context,
            link: InvestigatorLink,
            baseUrl: String,
        ): Intent = Intent(context, InvestigatorActivity::class.java)
            .putExtra(EXTRA_KIND, link.kind.name)
            .putExtra(EXTRA_ID, link.id)
            .putExtra(EXTRA_TOKEN, link.token)
            .putExtra(EXTRA_LANGUAGE, link.language)
            .putExtra(EXTRA_BASE_URL, baseUrl)
    }

    override fun attachBaseContext(newBase: Context) {
        // A copy of the host configuration with DiditSdk.sdkLocale set makes this activity's
        // resources load in the SDK's language, not the device's.
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(DiditSdk.sdkLocale)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // valueOf throws on a missing or unknown name, including the empty-string fallback;
        // runCatching turns that into a null kind.
        val kind = runCatching {
            InvestigatorLinkKind.valueOf(intent.getStringExtra(EXTRA_KIND) ?: "")
        }.getOrNull()
        val link = kind?.let {
            InvestigatorLink.of(
                it,
                intent.getStringExtra(EXTRA_ID) ?: "",
                intent.getStringExtra(EXTRA_TOKEN) ?: "",
                intent.getStringExtra(EXTRA_LANGUAGE),
            )
        }
        val baseUrl = intent.getStringExtra(EXTRA_BASE_URL)
        // Finishing before setContent leaves controller null and shows nothing; onDestroy still
        // runs and may fire onClose.
        if (link == null || baseUrl == null) {
            finish()
            return
        }
        // The theme follows the device configuration here and again in onConfigurationChanged.
        ThemeManager.followDevice(resources.configuration)
        enableEdgeToEdge()
        val controller = InvestigatorController(link, baseUrl)
        this.controller = controller
        setContent {
            SyncSystemBarIconAppearance(window)
            DiditTheme {
                // The page receives finish so it can close the activity itself.
                InvestigatorPage(controller, ::finish)
            }
        }
        // The first fetch starts only after the controller is wired into the composed page.
        controller.load()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // This runs only for changes the activity handles without being recreated, so the theme is
        // re-synced in place.
        ThemeManager.followDevice(newConfig)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling runs on every destroy, including a recreation, not only when the user leaves.
        controller?.cancel()
        // isFinishing separates a real close from a recreation, so onClose fires once per close;
        // clearing it prevents a second call.
        if (isFinishing) {
            onClose?.invoke()
            onClose = null
        }
    }
}
