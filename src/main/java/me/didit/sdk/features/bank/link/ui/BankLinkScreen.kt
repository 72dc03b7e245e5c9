package me.didit.sdk.features.bank.link.ui

import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.text.TextUtils
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.bank.bankRedirectIntent
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkMode
import me.didit.sdk.features.bank.link.BankLinkScreen
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.link.withWesternDigits
import me.didit.sdk.features.bank.ui.BankScreenContainer
import me.didit.sdk.ui.components.FlowChrome
import me.didit.sdk.ui.components.LocalFlowChrome

/**
 * Bank link host: bank selection, consent, the connected account(s) and the renewal cards.
 *
 * Runs on the session language: a configuration context carrying the flow locale (with western
 * digits), so every string and number resolves in that language whatever the device locale is.
 */
@Composable
fun BankLinkScreenHost(
    coordinator: BankLinkCoordinator,
    onClose: () -> Unit,
) {
    // Reading the state keeps the host subscribed to UI changes.
    coordinator.ui.collectAsState().value.link
    val locale = withWesternDigits(coordinator.language.flow.locale)
    val base = LocalContext.current
    val baseConfiguration = LocalConfiguration.current

    // Copies the ambient configuration so the shared one is never mutated; rebuilt only when the
    // locale or the base configuration changes.
    val configuration = remember(locale, baseConfiguration) {
        Configuration(baseConfiguration).apply {
            setLocale(locale)
            // Sets the layout direction from the locale too, so a right-to-left session language
            // mirrors the layout even on a left-to-right device.
            setLayoutDirection(locale)
        }
    }
    val localized = remember(configuration, base) {
        // Only the resources follow the session locale; everything else is the base context.
        val localizedResources = base.createConfigurationContext(configuration).resources
        // Only getResources is overridden, so theme, services and activity lookups still go
        // through the base context.
        object : ContextWrapper(base) {
            override fun getResources(): Resources = localizedResources!!
        }
    }
    CompositionLocalProvider(
        LocalContext provides localized,
        LocalConfiguration provides configuration,
    ) {
        BankLinkScreenBody(coordinator = coordinator, onClose = onClose)
    }
}

@Composable
private fun BankLinkScreenBody(
    coordinator: BankLinkCoordinator,
    onClose: () -> Unit,
) {
    val ui by coordinator.ui.collectAsState()
    val context = LocalContext.current

    // The bank's page reports back here once it is closed.
    val chromeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        coordinator.bankSheetClosed()
    }

    // Opens the bank's page whenever the coordinator asks for one.
    LaunchedEffect(ui.pendingBankUrl) {
        // A null URL opens nothing; the effect restarts only when the URL changes, so the same URL
        // set twice in a row is not launched again.
        val url = ui.pendingBankUrl ?: return@LaunchedEffect
        val intent = bankRedirectIntent(context, url)
        // With no intent to launch, the coordinator is told the sheet did not open.
        if (intent == null) {
            // Nothing to open the bank's page with: report the sheet as not opened.
            coordinator.bankSheetOpened(false)
            return@LaunchedEffect
        }
        try {
            // bankSheetOpened(true) is reported only after launch returns; a throwing launch
            // reports false instead.
            chromeLauncher.launch(intent)
            coordinator.bankSheetOpened(true)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[BankLink] no browser for the bank's page: ${e.message}")
            }
            coordinator.bankSheetOpened(false)
        }
    }

    // Local sub-views and the country chooser step one back; anything else closes the flow.
    BackHandler {
        val s = ui
        // Order matters: an open sub-view is closed before the country chooser is considered, and
        // only then does back close the flow.
        when {
            // Both local sub-views (the other-bank picker and the review) step back to the screen
            // beneath them.
            s.isChoosingAnotherBank || s.isReviewingOneTime -> coordinator.closeLocalView()
            // The country list steps back out of its own screen before the picker closes the flow.
            s.screen == BankLinkScreen.PICKER && s.isChoosingCountry && s.country != null ->
                coordinator.closeCountryChooser()
            else -> onClose()
        }
    }

    // Null when the screen shows no progress; stepText is then null as well.
    val progress = progressOf(ui)

    // Layout direction follows the session locale.
    val configuration = LocalConfiguration.current
    // locales[0] is the session locale that BankLinkScreenHost put into this configuration.
    val rtl = TextUtils.getLayoutDirectionFromLocale(configuration.locales[0]) ==
        android.util.LayoutDirection.RTL
    val direction = if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr

    // The live progress is published into FlowChrome only; the screen draws its own progress.
    CompositionLocalProvider(
        LocalLayoutDirection provides direction,
        LocalFlowChrome provides FlowChrome(
            stepText = progress?.label?.let { stringResource(it) },
            ownsProgress = true,
        ),
    ) {
        BankScreenContainer {
            BankLinkContent(ui = ui, onClose = onClose, progress = progress, coordinator = coordinator)
        }
    }
}

/** The on-screen progress of the bank flow. */
private data class LinkProgress(
    val current: Int,
    @StringRes val label: Int,
    val total: Int = PROGRESS_STEPS,
)

// Step counts for a fresh link and for a renewal.
private const val PROGRESS_STEPS = 4
private const val RENEW_PROGRESS_STEPS = 2

/**
 * Where the bank flow stands: the step, its label and the step count, or null where no
 * progress is shown.
 *
 * Contract v2 counts its own first screens; every other screen follows the fresh link's
 * steps, except the renewal, which counts its own [RENEW_PROGRESS_STEPS].
 */
@Composable
private fun progressOf(state: BankLinkUiState): LinkProgress? {
    // Contract v2 mappings win; v2 screens not listed here fall through to the shared mapping
    // below.
    if (state.isContractV2) {
        when (state.screen) {
            BankLinkScreen.PICKER, BankLinkScreen.SEGMENT, BankLinkScreen.UNSUPPORTED ->
                return LinkProgress(1, R.string.didit_bank_consent_bank_label)
            BankLinkScreen.REVIEW, BankLinkScreen.EMAIL, BankLinkScreen.EMAIL_CODE,
            BankLinkScreen.BANK_HOP, BankLinkScreen.RETURNING, BankLinkScreen.CONFIRM_ONE_TIME,
            -> return LinkProgress(2, R.string.didit_bank_link_progress_consent)
            else -> {}
        }
    }
    val link = when (state.screen) {
        // Outside contract v2 the picker is step 2 of 4, with consent as step 1.
        BankLinkScreen.PICKER ->
            LinkProgress(2, R.string.didit_bank_consent_bank_label)
        BankLinkScreen.SEGMENT, BankLinkScreen.UNSUPPORTED, BankLinkScreen.EMAIL,
        BankLinkScreen.EMAIL_CODE, BankLinkScreen.CONFIRM_ONE_TIME ->
            LinkProgress(2, R.string.didit_bank_consent_bank_label)
        // Which step the bank's page is depends on whether the link is being renewed.
        BankLinkScreen.BANK_HOP, BankLinkScreen.RETURNING ->
            if (state.link?.modeValue == BankLinkMode.RENEW) {
                LinkProgress(1, R.string.didit_bank_link_progress_renew, RENEW_PROGRESS_STEPS)
            } else {
                LinkProgress(2, R.string.didit_bank_consent_bank_label)
            }
        // A renewal counts 1 of 2 on entry and confirm, then 2 of 2 on success.
        BankLinkScreen.RENEW_ENTRY, BankLinkScreen.RENEW_CONFIRM ->
            LinkProgress(1, R.string.didit_bank_link_progress_renew, RENEW_PROGRESS_STEPS)
        BankLinkScreen.RENEW_SUCCESS ->
            LinkProgress(2, R.string.didit_bank_link_progress_done, RENEW_PROGRESS_STEPS)
        BankLinkScreen.CONSENT ->
            LinkProgress(1, R.string.didit_bank_link_progress_consent)
        BankLinkScreen.ACCOUNTS, BankLinkScreen.CONFIRM_REUSE ->
            LinkProgress(3, R.string.didit_bank_link_progress_accounts)
        BankLinkScreen.COLLECTING, BankLinkScreen.FINISHING ->
            LinkProgress(4, R.string.didit_bank_link_progress_confirm)
        else -> null
    }
    // Screens not mapped above return null and show no progress.
    return link
}

private const val LARGE_FONT_SCALE = 1.3f
