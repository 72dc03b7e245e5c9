/*
 * Renders the screens of the bank link flow in Jetpack Compose from one BankLinkUiState published
 * by a BankLinkCoordinator. BankLinkScreenHost first swaps in a context and configuration built on
 * the session locale. BankLinkScreenBody then collects the state, opens the bank's page when the
 * state carries a pending URL, routes system back and derives the progress step. Each per-screen
 * composable reads the same state and hands user actions back to coordinator methods, so data
 * flows down and events flow up. Shared helpers at the end resolve the customer name, bank name,
 * scopes, dates and error text, wrapping names for BiDi and formatting dates in the session
 * locale.
 */
package me.didit.sdk.features.bank.link.ui

import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.text.BidiFormatter
import android.text.TextUtils
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.bank.bankRedirectIntent
import me.didit.sdk.features.bank.link.BankLinkAccess
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkEnding
import me.didit.sdk.features.bank.link.BankLinkMode
import me.didit.sdk.features.bank.link.BankLinkScreen
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.link.LinkInstitution
import me.didit.sdk.features.bank.link.LinkInstitutionRef
import me.didit.sdk.features.bank.link.LinkOfferedAccount
import me.didit.sdk.features.bank.link.NewBanks
import me.didit.sdk.features.bank.link.bankLinkCustomerName
import me.didit.sdk.features.bank.link.formatBankLinkDate
import me.didit.sdk.features.bank.link.withWesternDigits
import me.didit.sdk.features.bank.ui.BankButton
import me.didit.sdk.features.bank.ui.BankCenterScreen
import me.didit.sdk.features.bank.ui.BankColumnScreen
import me.didit.sdk.features.bank.ui.BankInput
import me.didit.sdk.features.bank.ui.BankLink
import me.didit.sdk.features.bank.ui.BankListSpinner
import me.didit.sdk.features.bank.ui.BankMark
import me.didit.sdk.features.bank.ui.BankNote
import me.didit.sdk.features.bank.ui.BankRow
import me.didit.sdk.features.bank.ui.BankScreenContainer
import me.didit.sdk.features.bank.ui.BankSectionLabel
import me.didit.sdk.features.bank.ui.BankTextNote
import me.didit.sdk.ui.components.FlowChrome
import me.didit.sdk.ui.components.FlowSpinner
import me.didit.sdk.ui.components.LocalFlowChrome
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.components.VfLabel
import me.didit.sdk.ui.components.VfNote
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Bank link host: bank selection, consent, the connected account(s) and the renewal cards.
 *
 * Runs on the session language: a configuration context carrying the flow locale (with western
 * digits), so every string and number resolves in that language whatever the device locale is.
 */
@Composable
internal fun BankLinkScreenHost(
    coordinator: BankLinkCoordinator,
    onClose: () -> Unit,
) {
    // Reading the state keeps the host subscribed to UI changes.
    coordinator.ui.collectAsState().value.link
    // The locale comes from the coordinator's flow language, not from the device. Every localized
    // lookup below derives from this one value.
    val locale = withWesternDigits(coordinator.language.flow.locale)
    val base = LocalContext.current
    // The device configuration is read here so that the copy made below keeps its other settings,
    // such as font scale, screen size and night mode, and changes only the locale.
    val baseConfiguration = LocalConfiguration.current

    // Keyed on both the locale and the device configuration, so the copy is rebuilt when either
    // one changes. The copy is built from a fresh Configuration, so the shared device
    // configuration is never mutated in place.
    val configuration = remember(locale, baseConfiguration) {
        Configuration(baseConfiguration).apply {
            setLocale(locale)
            // Setting the layout direction from the locale makes an RTL session language report
            // RTL in the copied configuration even on an LTR device.
            setLayoutDirection(locale)
        }
    }
    // stringResource resolves through LocalContext's resources, so overriding getResources is
    // enough to localize every string in the tree. Calls such as startActivity still go to the
    // base context.
    val localized = remember(configuration, base) {
        // Only the resources follow the session locale; everything else is the base context.
        val localizedResources = base.createConfigurationContext(configuration).resources
        object : ContextWrapper(base) {
            override fun getResources(): Resources = localizedResources!!
        }
    }
    // LocalConfiguration is provided as well, because formatDate, isolated and the layout
    // direction check in BankLinkScreenBody read the locale from it rather than from the context.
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
    // The delegated state is read on each access, so the back handler and effects below see the
    // latest value, and every new state recomposes the body.
    val ui by coordinator.ui.collectAsState()
    val context = LocalContext.current

    // The bank's page reports back here once it is closed.
    val chromeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result code and data are ignored: any return from the bank's page, whether finished
        // or dismissed, is reported to the coordinator in the same way.
        coordinator.bankSheetClosed()
    }

    // Opens the bank's page whenever the coordinator asks for one.
    LaunchedEffect(ui.pendingBankUrl) {
        // The effect restarts only when the URL value changes, so recompositions with the same
        // pending URL do not open the page a second time. A null URL does nothing.
        val url = ui.pendingBankUrl ?: return@LaunchedEffect
        // A null intent means nothing can open the URL. The coordinator is told the sheet did not
        // open, so the flow does not wait for a return that will never come.
        val intent = bankRedirectIntent(context, url)
        if (intent == null) {
            // Nothing to open the bank's page with: report the sheet as not opened.
            coordinator.bankSheetOpened(false)
            return@LaunchedEffect
        }
        // bankSheetOpened(true) is reported only after launch returns without throwing. A failed
        // launch therefore never reports an open sheet, and it falls through to the false report
        // in the catch.
        try {
            chromeLauncher.launch(intent)
            coordinator.bankSheetOpened(true)
        } catch (e: Exception) {
            // Logging is gated on the SDK logger switch, and only the exception message is
            // written, never the URL.
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[BankLink] no browser for the bank's page: ${e.message}")
            }
            coordinator.bankSheetOpened(false)
        }
    }

    // Local sub-views and the country chooser step one back; anything else closes the flow.
    BackHandler {
        // Takes one snapshot so that every branch tests the same state. The branch order matters:
        // an open local sub-view is closed before the country chooser is considered. For example,
        // choosing another bank while the picker's country list is open closes only the sub-view.
        val s = ui
        // The country chooser steps back only when a country is already set. With no country
        // chosen, back falls through to onClose and ends the flow. The handler is always enabled,
        // so system back never reaches the activity while this screen is shown.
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

    // Recomputed on each recomposition from the current screen. Null hides the step words in
    // FlowChrome.
    val progress = progressOf(ui)

    // Layout direction follows the session locale.
    val configuration = LocalConfiguration.current
    // Reads the first locale of the configuration provided by the host, so an Arabic session lays
    // out RTL even on an English device.
    val rtl = TextUtils.getLayoutDirectionFromLocale(configuration.locales[0]) ==
        android.util.LayoutDirection.RTL
    val direction = if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr

    // The live progress is published into FlowChrome only; the screen draws its own progress.
    CompositionLocalProvider(
        LocalLayoutDirection provides direction,
        LocalFlowChrome provides FlowChrome(stepWords = progress?.label?.let { stringResource(it) }),
    ) {
        BankScreenContainer {
            // The same progress value goes to the content as the full LinkProgress, while
            // FlowChrome above receives only its resolved label.
            BankLinkContent(ui = ui, onClose = onClose, progress = progress, coordinator = coordinator)
        }
    }
}

// Step counts for a fresh link and for a renewal.
private const val PROGRESS_STEPS = 4
/**
 * Passed as the third LinkProgress argument only for renewal screens. Every other step uses the
 * two-argument form.
 */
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
    // Contract v2 renumbers its early screens and returns early. For example, v2 PICKER gives step
    // 1 and v2 REVIEW gives step 2 with the consent label. A v2 screen not listed here, such as
    // CONSENT or ACCOUNTS, falls through to the shared table below.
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
    // The shared table for screens not settled above. For example, CONSENT gives step 1, ACCOUNTS
    // gives step 3 and COLLECTING gives step 4. REVIEW outside contract v2 reaches the else
    // branch, so no progress is shown for it.
    val link = when (state.screen) {
        BankLinkScreen.PICKER ->
            LinkProgress(2, R.string.didit_bank_consent_bank_label)
        BankLinkScreen.SEGMENT, BankLinkScreen.UNSUPPORTED, BankLinkScreen.EMAIL,
        BankLinkScreen.EMAIL_CODE, BankLinkScreen.CONFIRM_ONE_TIME ->
            LinkProgress(2, R.string.didit_bank_consent_bank_label)
        // Which step the bank's page is depends on whether the link is being renewed.
        BankLinkScreen.BANK_HOP, BankLinkScreen.RETURNING ->
            if (state.link?.modeValue == BankLinkMode.RENEW) {
                // A renewal that hops to the bank counts as step 1 of RENEW_PROGRESS_STEPS (2).
                // The same screens in a fresh link show step 2 with the bank label.
                LinkProgress(1, R.string.didit_bank_link_progress_renew, RENEW_PROGRESS_STEPS)
            } else {
                LinkProgress(2, R.string.didit_bank_consent_bank_label)
            }
        BankLinkScreen.RENEW_ENTRY, BankLinkScreen.RENEW_CONFIRM ->
            LinkProgress(1, R.string.didit_bank_link_progress_renew, RENEW_PROGRESS_STEPS)
        // RENEW_SUCCESS closes the renewal count at step 2 of 2.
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
    return link
}

/**
 * ConsentScreen passes footerInColumn = true when the font scale is at or above this value. For
 * example, 1.3 or 1.5 gives true and 1.15 gives false.
 */
private const val LARGE_FONT_SCALE = 1.3f

/**
 * Shows a centered error with no mark and a single non-primary close button wired straight to
 * onClose.
 */
@Composable
internal fun NotFoundScreen(scope: ColumnScope, onClose: () -> Unit) {
    // with(scope) brings ColumnScope into receiver position so that the ColumnScope extension
    // BankCenterScreen can be called.
    with(scope) {
        BankCenterScreen(
            mark = {},
            title = stringResource(R.string.didit_bank_error_title),
            description = stringResource(R.string.didit_bank_error_description),
            note = null,
            buttons = listOf(
                BankButton(stringResource(R.string.didit_common_close), primary = false, onClick = onClose),
            ),
        )
    }
}

/**
 * Like NotFoundScreen, but its lede names the customer through appName, which falls back to a
 * generic company wording when the link has no name.
 */
@Composable
internal fun SessionLostScreen(scope: ColumnScope, state: BankLinkUiState, onClose: () -> Unit) {
    with(scope) {
        BankCenterScreen(
            mark = {},
            title = stringResource(R.string.didit_bank_link_session_title),
            description = stringResource(R.string.didit_bank_link_session_lede, appName(state)),
            note = null,
            buttons = listOf(
                BankButton(stringResource(R.string.didit_common_close), primary = false, onClick = onClose),
            ),
        )
    }
}

/**
 * Everything on the entry screen depends on whether access is one-time. One-time access selects
 * the "once" title, lede and a single step row. Any other access gets three step rows.
 */
@Composable
internal fun EntryScreen(scope: ColumnScope, ui: BankLinkUiState, coordinator: BankLinkCoordinator) {
    val link = ui.link
    val app = appName(ui)
    // The scope words are joined from the link's data scopes. They can be an empty string when
    // none are known, and they are still passed as a format argument to the lede.
    val scopes = scopeWords(ui)
    val once = ui.effectiveAccess == BankLinkAccess.ONE_TIME
    with(scope) {
        BankColumnScreen(
            title = stringResource(if (once) R.string.didit_bank_link_entry_title_once else R.string.didit_bank_link_entry_title, app),
            subtitle = stringResource(if (once) R.string.didit_bank_link_entry_lede_once else R.string.didit_bank_link_entry_lede, app, scopes),
            note = BankNote(stringResource(R.string.didit_bank_link_entry_no_password)),
            buttons = listOf(
                BankButton(stringResource(R.string.didit_bank_link_entry_start), primary = false, onClick = coordinator::continueFromEntry),
            ),
            header = {
                BankMark(name = rawAppName(ui), logoUrl = link?.customer?.logoUrl, size = 64.dp)
            },
        ) {
            Text(stringResource(R.string.didit_bank_link_entry_caption), color = ThemeManager.surface1, style = FlowType.caption, modifier = Modifier.padding(top = 12.dp))
            if (once) {
                StepRow(stringResource(R.string.didit_bank_link_entry_step_once), stringResource(R.string.didit_bank_link_entry_step_once_desc))
            } else {
                StepRow(stringResource(R.string.didit_bank_link_entry_step_bank), stringResource(R.string.didit_bank_link_entry_step_bank_desc))
                StepRow(stringResource(R.string.didit_bank_link_entry_step_accounts), stringResource(R.string.didit_bank_link_entry_step_accounts_desc))
                StepRow(stringResource(R.string.didit_bank_link_entry_step_end), stringResource(R.string.didit_bank_link_entry_step_end_desc))
            }
            BankTextNote(stringResource(R.string.didit_bank_link_entry_legal), topPadding = 20.dp)
            // This is the host's localized ContextWrapper, and startActivity goes through it to
            // the base context. When no intent can be built, the let is skipped and the tap does
            // nothing.
            val context = LocalContext.current
            BankLink(stringResource(R.string.didit_bank_link_entry_privacy_link, app)) {
                bankRedirectIntent(context, "https://vendor.example/terms/verification-privacy-notice")?.let(context::startActivity)
            }
        }
    }
}

/**
 * Draws a title line and a smaller description line. It is used by the entry screen and the
 * one-time confirmation to explain the steps ahead.
 */
@Composable
private fun StepRow(title: String, body: String) {
    Column(Modifier.padding(top = 14.dp)) {
        Text(title, color = ThemeManager.primary, style = FlowType.rowTitle)
        Text(body, color = ThemeManager.surface1, style = FlowType.small, modifier = Modifier.padding(top = 2.dp))
    }
}

// Maps a consent row id to its icon; unknown or missing ids get the info icon.
internal fun consentIcon(id: String?): Int = when (id) {
    "duration" -> R.drawable.didit_ic_vf_clock
    "frequency" -> R.drawable.didit_ic_vf_rotate_cw
    "who" -> R.drawable.didit_ic_vf_users
    "stop" -> R.drawable.didit_ic_vf_ban
    "what" -> R.drawable.didit_ic_vf_wallet
    else -> R.drawable.didit_ic_vf_info
}

// The consent screen lays out the consent checkbox, the consent blocks, the regulated party line
// and any action error, and wires the approve and decline buttons to the coordinator.
@Composable
internal fun ColumnScope.ConsentScreen(state: BankLinkUiState, actions: BankLinkCoordinator) {
    // The approve button needs both the tick and state.canApprove, so a ticked box alone does not
    // enable it. Decline stays tappable without the tick but is disabled while busy. The third
    // button appears only for contract v2, because listOfNotNull drops the null.
    val appName = appName(state)
    BankColumnScreen(
        title = stringResource(R.string.didit_bank_link_consent_title),
        subtitle = stringResource(R.string.didit_bank_link_consent_lede),
        note = null,
        buttons = listOfNotNull(
            BankButton(
                text = stringResource(R.string.didit_bank_link_consent_continue),
                primary = true,
                loading = state.isBusy,
                enabled = state.consentChecked && state.canApprove,
                onClick = { actions.acceptConsent(true) },
            ),
            BankButton(
                text = stringResource(R.string.didit_bank_link_consent_decline),
                primary = false,
                enabled = !state.isBusy,
                onClick = { actions.acceptConsent(false) },
            ),
            if (state.isContractV2) {
                // Under contract v2 the consent screen also lets the user go back to the bank list
                // through chooseAnotherBankFromReview.
                BankButton(
                    text = stringResource(R.string.didit_bank_choose_another_bank),
                    primary = false,
                    enabled = !state.isBusy,
                    onClick = actions::chooseAnotherBankFromReview,
                )
            } else {
                null
            },
        ),
        footer = {
            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp, vertical = 12.dp)
                    .fillMaxWidth()
                    .toggleable(
                        value = state.consentChecked,
                        enabled = !state.isBusy,
                        role = Role.Checkbox,
                        onValueChange = actions::setConsentChecked,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The whole row toggles consent, so the checkbox itself takes no clicks.
                Checkbox(
                    checked = state.consentChecked,
                    onCheckedChange = null,
                    enabled = !state.isBusy,
                )
                Text(
                    text = stringResource(R.string.didit_bank_link_consent_agree, appName),
                    modifier = Modifier.padding(top = 6.dp),
                    style = FlowType.small,
                    color = ThemeManager.primary,
                )
            }
        },
        footerInColumn = LocalDensity.current.fontScale >= LARGE_FONT_SCALE,
    ) {
        // Missing consent or blocks render nothing. Each block's leading glyph is the first
        // character of its title, and an empty title gives an empty glyph because take(1) on an
        // empty string returns an empty string.
        state.consent?.blocks.orEmpty().forEach { block ->
            BankRow(
                title = block.title.orEmpty(),
                leading = {
                    Text(
                        text = block.title.orEmpty().take(1),
                        style = FlowType.small,
                        color = ThemeManager.primary,
                    )
                },
                subtitle = block.body.orEmpty(),
                paddingTop = 14.dp,
            )
        }
        // A null or blank regulated party line is skipped entirely, not drawn as an empty note.
        state.consent?.regulatedPartyLine?.takeIf { it.isNotBlank() }?.let { regulatedPartyLine ->
            VfNote(
                text = regulatedPartyLine,
                modifier = Modifier.padding(top = 18.dp),
            )
        }
        // Only error codes that have no inline place produce a note here. See actionErrorText.
        actionErrorText(state)?.let { error -> BankTextNote(text = error, topPadding = 16.dp) }
    }
}

// Segment choice screen: the title, the personal and business rows,
// the continue button and any action error.
@Composable
internal fun SegmentScreen(scope: ColumnScope, state: BankLinkUiState, actions: BankLinkCoordinator) {
    // segmentChoice holds the chosen segment as the string "personal" or "business", or null
    // before the user picks one.
    val app = appName(state); val bank = bankName(state); val segment = state.segmentChoice
    // Continue is enabled only once a segment is chosen. Its onClick is remembered with segment as
    // a key. Without that key, the lambda remembered on the first pass would keep a null segment
    // and do nothing when tapped.
    scope.BankColumnScreen(
        title = stringResource(R.string.didit_bank_link_segment_title),
        subtitle = if (bank != null) stringResource(R.string.didit_bank_link_segment_lede_bank, bank, app)
        else stringResource(R.string.didit_bank_link_segment_lede, app),
        note = BankNote(stringResource(R.string.didit_bank_link_segment_note)),
        buttons = listOf(
            BankButton(
                stringResource(R.string.didit_bank_link_segment_continue),
                true,
                state.isBusy,
                segment != null,
                onClick = remember(segment, actions) { { segment?.let { actions.chooseSegment(it) } } },
            )
        ),
    ) {
        VfLabel(text = stringResource(R.string.didit_bank_link_segment_legend), modifier = Modifier.padding(top = 18.dp))
        // Tapping a row only records the choice through setSegment. The choice is submitted
        // through chooseSegment when the user taps continue. The selected row is drawn bordered.
        BankRow(
            title = stringResource(R.string.didit_bank_link_segment_personal),
            subtitle = stringResource(R.string.didit_bank_link_segment_personal_desc),
            leading = { PhosphorWallet() },
            bordered = segment == "personal",
            showChevron = true,
            onClick = remember(actions) { { actions.setSegment("personal") } },
        )
        BankRow(
            title = stringResource(R.string.didit_bank_link_segment_business),
            subtitle = stringResource(R.string.didit_bank_link_segment_business_desc),
            leading = { PhosphorBuilding() },
            bordered = segment == "business",
            showChevron = true,
            onClick = remember(actions) { { actions.setSegment("business") } },
        )
        actionErrorText(state)?.let { BankTextNote(it, topPadding = 16.dp) }
    }
}

@Composable
internal fun MoreBanksFooter(state: BankLinkUiState, coordinator: BankLinkCoordinator) {
    // The retry state is driven by whether a load-more error is present, not by its contents.
    val moreError = state.moreError != null
    val bringIntoView = remember { BringIntoViewRequester() }

    // Each fresh failure bumps the tick so the retry control comes back into the viewport.
    LaunchedEffect(state.moreErrorTick) {
        // The effect is keyed on the tick rather than on the error, so a second failure with an
        // identical error still scrolls the footer into view. The initial value 0 is skipped, so
        // nothing scrolls on first show.
        if (state.moreErrorTick > 0) bringIntoView.bringIntoView()
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(bringIntoView),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The polite live region lets accessibility services announce the load error when it
        // appears, without interrupting current speech.
        if (moreError) {
            Box(
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                contentAlignment = Alignment.TopStart,
            ) {
                BankTextNote(
                    text = stringResource(R.string.didit_bank_picker_load_error),
                )
            }
        }

        when {
            // More pages to load — or a retry after a failed page — show the action.
            state.nextCursor != null || moreError ->
                SecondaryButton(
                    text = stringResource(
                        when {
                            // The order of these checks decides the label. An in-flight load wins
                            // over a failure, and a failure wins over a plain next page. For
                            // example, a retry that is still loading after a failed page shows the
                            // loading label, and the button is disabled.
                            state.isLoadingMore -> R.string.didit_bank_link_picker_loading_more
                            moreError -> R.string.didit_bank_try_again
                            else -> R.string.didit_bank_link_picker_show_more
                        }
                    ),
                    onClick = coordinator::retryOrLoadMore,
                    modifier = Modifier.padding(top = 14.dp),
                    enabled = !state.isLoadingMore,
                )

            // Everything is loaded and the user paged at least once: say so as a static note.
            state.hasLoadedMorePages ->
                BankTextNote(
                    text = stringResource(R.string.didit_bank_link_picker_end_of_list),
                )
        }
    }
}

// Announces a newly appended batch of banks through a separate polite live region and moves
// focus to the first newly loaded bank.
@Composable
internal fun NewBanksEffect(banks: NewBanks?, requester: FocusRequester) {
    // Nothing is composed without a non-empty batch, so neither the announcement nor the focus
    // move happens.
    if (banks == null || banks.count == 0) return
    val count = banks.count
    // The count appears twice: the first selects the plural form and the second fills the number.
    // For example, a count of 3 selects the "other" form, which reads as three banks loaded.
    val baseAnnouncement = pluralStringResource(
        R.plurals.didit_bank_link_picker_more_loaded,
        count,
        count,
    )
    // Flip a zero-width char each serial so the content differs from the last batch's
    // (same count) and the live region is announced again.
    val announcement = if (banks.serial % 2 == 0) baseAnnouncement + "\u200B" else baseAnnouncement
    // Zero-size polite live region that carries the announcement.
    Box(
        modifier = Modifier
            .size(1.dp)
            .semantics(mergeDescendants = false) {
                // The region sits on a 1dp box that carries only semantics. With mergeDescendants
                // false, the announcement is not merged into neighbouring rows.
                liveRegion = LiveRegionMode.Polite
                contentDescription = announcement
            },
    )
    // Move focus to the first newly loaded bank for each new batch.
    LaunchedEffect(banks.serial) {
        // requestFocus throws when the requester is not attached to a focusable node. runCatching
        // swallows that, so focus simply stays where it was. Keyed on serial, so focus moves once
        // per batch and not on every recomposition.
        runCatching { requester.requestFocus() }
    }
}

@Composable
internal fun InstitutionRow(
    bank: LinkInstitution,
    state: BankLinkUiState,
    showOneTimeOnly: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // An unselectable bank shows the unavailable label, is disabled and gets no click handler. A
    // selectable bank is still disabled while the flow is busy. The one-time hint needs
    // selectable, showOneTimeOnly and oneTimeOnly == true all at once, so a null flag counts as
    // false.
    val selectable = bank.isSelectable
    val disabledLabel = if (!selectable) stringResource(R.string.didit_bank_picker_unavailable) else null
    // The one-time hint is only shown for rows that can still be picked.
    val detail =
        if (selectable && showOneTimeOnly && bank.oneTimeOnly == true) {
            stringResource(R.string.didit_bank_link_picker_one_time_only)
        } else {
            null
        }
    me.didit.sdk.features.bank.ui.BankRow(
        title = bank.name.orEmpty(),
        leading = { me.didit.sdk.features.bank.ui.BankMark(bank.name.orEmpty(), bank.logoUrl, 28.dp) },
        subtitle = detail,
        trailingText = disabledLabel,
        enabled = selectable && !state.isBusy,
        showChevron = true,
        modifier = modifier,
        onClick = if (selectable) onClick else null,
    )
}

@Composable
internal fun ColumnScope.UnsupportedScreen(
    ui: BankLinkUiState,
    coordinator: BankLinkCoordinator,
) {
    // The one-time fallback is offered only when the session detail says continuing one-time is
    // allowed. A null detail means no fallback.
    val appLabel = appName(ui)
    val bankLabel = bankName(ui)
    val fallbackAvailable = ui.state?.detail?.canContinueOneTime == true
    BankColumnScreen(
        title =
            bankLabel?.let { stringResource(R.string.didit_bank_link_unsupported_title, it) }
                ?: stringResource(R.string.didit_bank_link_unsupported_title_generic),
        subtitle =
            if (fallbackAvailable) {
                stringResource(R.string.didit_bank_link_unsupported_lede_fallback, appLabel)
            } else {
                stringResource(R.string.didit_bank_link_unsupported_lede)
            },
        note = null,
        buttons =
            buildList {
                // The primary role moves between buttons. With the fallback allowed and the bank
                // list open, sharing once is primary and choosing another bank is secondary.
                // Without the fallback, choosing another bank is primary. With neither, the list
                // is empty and only the text remains.
                if (fallbackAvailable) {
                    add(
                        me.didit.sdk.features.bank.ui.BankButton(
                            text = stringResource(R.string.didit_bank_link_unsupported_share_once),
                            primary = true,
                            onClick = remember(coordinator) { { coordinator.reviewOneTime() } },
                        ),
                    )
                }
                if (ui.canOpenBankList) {
                    add(
                        me.didit.sdk.features.bank.ui.BankButton(
                            text = stringResource(R.string.didit_bank_choose_another_bank),
                            primary = !fallbackAvailable,
                            enabled = !ui.isBusy,
                            onClick = remember(coordinator) { { coordinator.openAnotherBank() } },
                        ),
                    )
                }
            },
    ) {
        actionErrorText(ui)?.let {
            me.didit.sdk.features.bank.ui.BankTextNote(it)
        }
    }
}

@Composable
internal fun ColumnScope.EmailScreen(
    ui: BankLinkUiState,
    actions: BankLinkCoordinator,
) {
    // The invalid_email code is shown inline under the field. actionErrorText returns null for
    // that code, so the same error is not also shown as a note below.
    BankColumnScreen(
        title = stringResource(R.string.didit_bank_link_email_title),
        subtitle = stringResource(R.string.didit_bank_link_email_lede),
        note = me.didit.sdk.features.bank.ui.BankNote(stringResource(R.string.didit_bank_link_email_hint)),
        buttons =
            listOf(
                me.didit.sdk.features.bank.ui.BankButton(
                    text = stringResource(R.string.didit_bank_link_email_continue),
                    primary = true,
                    loading = ui.isBusy,
                    enabled = ui.email.isNotBlank(),
                    onClick = remember(actions) { { actions.submitEmail() } },
                ),
            ),
    ) {
        me.didit.sdk.features.bank.ui.BankInput(
            label = stringResource(R.string.didit_bank_link_email_label),
            value = ui.email,
            onChange = remember(actions) { { actions.setEmail(it) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            errorMessage =
                if (ui.actionError?.code == "invalid_email") {
                    stringResource(R.string.didit_bank_link_email_invalid)
                } else {
                    null
                },
        )
        actionErrorText(ui)?.let {
            me.didit.sdk.features.bank.ui.BankTextNote(it, 16.dp)
        }
    }
}

// Email code, bank hop and returning screens of the bank link flow.
// rawBankName and actionErrorText are declared elsewhere in this file.
@Composable
internal fun EmailCodeScreen(
    scope: ColumnScope,
    ui: BankLinkUiState,
    actions: BankLinkCoordinator,
) {
    // When the session gives no code length, 6 is used. The same length sets the field label and
    // the enable rule below.
    val length = ui.state?.detail?.codeLength ?: 6
    scope.BankColumnScreen(
        title = stringResource(R.string.didit_bank_link_email_code_title),
        subtitle = stringResource(R.string.didit_bank_link_email_code_lede),
        note = null,
        buttons = listOf(
            BankButton(
                text = stringResource(R.string.didit_bank_link_email_code_continue),
                primary = true,
                loading = ui.isBusy,
                enabled = ui.code.length >= length,
                onClick = remember(actions) { actions::submitCode },
            ),
        ),
    ) {
        BankInput(
            label = stringResource(R.string.didit_bank_link_email_code_label, length),
            value = ui.code,
            onChange = remember(actions) { actions::setCode },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            errorMessage = if (ui.actionError?.code == "invalid_code") {
                stringResource(R.string.didit_bank_link_email_code_invalid)
            } else {
                null
            },
        )
        // An exhausted-attempts code shows this lock note instead of the generic error, because
        // actionErrorText maps that code to null.
        if (ui.actionError?.code == "code_attempts_exhausted") {
            BankTextNote(stringResource(R.string.didit_bank_link_email_code_locked), 16.dp)
        }
        // Resend is the only way forward from this screen apart from submitting, and it is
        // disabled while a request is in flight.
        BankLink(
            text = stringResource(R.string.didit_bank_link_email_code_resend),
            enabled = !ui.isBusy,
            onClick = remember(actions) { actions::resendCode },
        )
    }
}

/**
 * A wait screen with no buttons and an empty body. The title uses the raw, unwrapped bank name and
 * falls back to the picker title when no non-blank name exists.
 */
@Composable
internal fun BankHopScreen(scope: ColumnScope, state: BankLinkUiState) {
    scope.BankColumnScreen(
        title = rawBankName(state) ?: stringResource(R.string.didit_bank_picker_title),
        subtitle = stringResource(R.string.didit_bank_consent_description),
        note = BankNote(stringResource(R.string.didit_bank_matching_note)),
        buttons = emptyList(),
    ) {}
}

@Composable
internal fun ReturningScreen(
    scope: ColumnScope,
    ui: BankLinkUiState,
    actions: BankLinkCoordinator,
) {
    // Check again is always offered. Retrying the bank start needs a chosen institution, and
    // choosing another bank needs offersAnotherBank. For example, with no institution and no other
    // bank offered, only check again is shown.
    val title = stringResource(R.string.didit_bank_link_returning_stuck_title)
    val lede = stringResource(R.string.didit_bank_link_returning_stuck_lede)
    val buttons = buildList {
        add(
            BankButton(
                text = stringResource(R.string.didit_bank_link_returning_check_again),
                primary = true,
                onClick = remember(actions) { actions::checkAgain },
            ),
        )
        if (ui.institution != null) {
            add(
                BankButton(
                    text = stringResource(R.string.didit_bank_try_again),
                    primary = false,
                    enabled = !ui.isBusy,
                    onClick = remember(actions) { actions::retryBankStart },
                ),
            )
        }
        if (ui.offersAnotherBank) {
            add(
                BankButton(
                    text = stringResource(R.string.didit_bank_choose_another_bank),
                    primary = false,
                    enabled = !ui.isBusy,
                    onClick = remember(actions) { actions::openAnotherBank },
                ),
            )
        }
    }
    scope.BankColumnScreen(
        title = title,
        subtitle = lede,
        note = null,
        buttons = buttons,
    ) {
        actionErrorText(ui)?.let { BankTextNote(it) }
    }
}

@Composable
internal fun AccountsScreen(
    scope: ColumnScope,
    state: BankLinkUiState,
    coordinator: BankLinkCoordinator,
) {
    val app = appName(state)
    val bank = bankName(state)
    val accounts = state.offeredAccounts
    val items = accounts?.items.orEmpty()
    // When no minimum is given, at least one account is required. coerceAtLeast(1) also turns 0 or
    // a negative minimum into 1, so sharing always needs a selection. For example, with
    // minSelected 2 and one account ticked, the share button stays disabled.
    val minSelected = accounts?.minSelected ?: 1
    val oneTime = state.effectiveAccess == BankLinkAccess.ONE_TIME

    scope.BankColumnScreen(
        title = stringResource(R.string.didit_bank_link_accounts_title),
        subtitle = when (bank) {
            // The two plurals take their arguments in different orders: the generic one takes
            // (count, app) and the bank one takes (bank, count, app). Each order must match the
            // placeholders in its own resource.
            null -> pluralStringResource(
                R.plurals.didit_bank_link_accounts_lede_generic,
                items.size,
                items.size,
                app,
            )
            else -> pluralStringResource(
                R.plurals.didit_bank_link_accounts_lede,
                items.size,
                bank,
                items.size,
                app,
            )
        },
        note = BankNote(
            stringResource(
                if (oneTime) R.string.didit_bank_link_accounts_note_once
                else R.string.didit_bank_link_accounts_note,
            ),
        ),
        buttons = listOf(
            BankButton(
                text = stringResource(R.string.didit_bank_link_accounts_share),
                primary = true,
                loading = state.isBusy,
                enabled = state.selectedAccounts.size >= minSelected.coerceAtLeast(1),
                onClick = coordinator::shareAccounts,
            ),
        ),
    ) {
        // A failed load shows a note whose tap reloads the accounts. Otherwise an empty list is
        // treated as still loading and shows the spinner. Both checks run ahead of the reduced
        // note and the rows.
        if (state.accountsFailed) {
            BankTextNote(
                text = stringResource(R.string.didit_bank_link_accounts_load_error),
                onClick = remember(coordinator) { coordinator::loadAccounts },
            )
        } else if (items.isEmpty()) {
            BankListSpinner()
        }
        // The reduced note is independent of the load state, so it can appear alongside either the
        // spinner or the rows.
        if (accounts?.reduced == true) {
            BankTextNote(
                text = stringResource(R.string.didit_bank_link_accounts_reduced, app),
            )
        }
        BankSectionLabel(
            text = when (bank) {
                null -> stringResource(R.string.didit_bank_link_accounts_group_generic)
                else -> stringResource(R.string.didit_bank_link_accounts_group, bank)
            },
        )
        // Selection is tracked by each account's selectionToken, not by its position. Each click
        // lambda is remembered per account, so toggling one row does not rebuild the others'
        // handlers.
        items.forEach { account ->
            AccountRow(
                account = account,
                selected = account.selectionToken in state.selectedAccounts,
                onClick = remember(coordinator, account) {
                    { coordinator.toggleAccount(account.selectionToken) }
                },
            )
        }
        actionErrorText(state)?.let { BankTextNote(it, 16.dp) }
    }
}

@Composable
private fun AccountRow(
    account: LinkOfferedAccount,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The title falls back to the mask when the account has no name. The subtitle is the localized
    // type plus the mask. For example, type "savings" with mask "1234" reads as the savings label,
    // a middle dot, then 1234.
    BankRow(
        title = account.name ?: account.mask.orEmpty(),
        leading = { Icon(imageVector = Icons.Outlined.AccountBalance, contentDescription = null) },
        subtitle = "${accountTypeLabel(account.type)} · ${account.mask.orEmpty()}",
        trailingText = account.currency,
        showTick = selected,
        onClick = onClick,
    )
}

@Composable
internal fun ConfirmReuseScreen(scope: ColumnScope, state: BankLinkUiState, coordinator: BankLinkCoordinator) {
    // All reuse details come from the session detail's existing link. Missing dates turn into the
    // generic title and button, and the related notes are dropped.
    val session = state.state
    val existing = session?.detail?.existing
    val accounts = existing?.accounts.orEmpty()
    val newEnd = formatDate(existing?.newEndsAt)
    val currentEnd = formatDate(existing?.currentEndsAt)
    val app = appName(state)
    scope.BankColumnScreen(
        title = if (currentEnd != null) {
            stringResource(R.string.didit_bank_link_reuse_title, app, currentEnd)
        } else {
            stringResource(R.string.didit_bank_link_reuse_title_generic, app)
        },
        subtitle = stringResource(R.string.didit_bank_link_reuse_lede),
        note = BankNote(stringResource(R.string.didit_bank_link_reuse_note)),
        buttons = listOf(
            BankButton(
                text = if (newEnd != null) {
                    stringResource(R.string.didit_bank_link_reuse_keep, newEnd)
                } else {
                    stringResource(R.string.didit_bank_link_reuse_keep_generic)
                },
                primary = true,
                loading = state.isBusy,
                onClick = remember(coordinator) { { coordinator.confirm("reuse", true) } }
            ),
            BankButton(
                text = stringResource(R.string.didit_bank_link_reuse_not_now),
                primary = false,
                enabled = !state.isBusy,
                onClick = remember(coordinator) { { coordinator.confirm("reuse", false) } }
            )
        )
    ) {
        // Account summary.
        if (accounts.isNotEmpty()) {
            // The account summary and its label appear only when the existing link lists accounts.
            // An empty list shows neither.
            BankSectionLabel(pluralStringResource(R.plurals.didit_bank_link_reuse_accounts, accounts.size, accounts.size))
            accounts.forEach { account ->
                BankRow(
                    title = account.name ?: account.mask.orEmpty(),
                    leading = { BankAccountIcon() },
                    subtitle = accountTypeLabel(account.type) + " · " + account.mask.orEmpty(),
                    trailingText = account.currency
                )
            }
        }
        if (currentEnd != null) {
            BankTextNote(stringResource(R.string.didit_bank_link_reuse_now_ends, currentEnd))
        }
        if (newEnd != null) {
            BankTextNote(stringResource(R.string.didit_bank_link_reuse_new_end, newEnd))
        }
        actionErrorText(state)?.let { BankTextNote(it, topPadding = 16.dp) }
    }
}

@Composable
internal fun ConfirmOneTimeScreen(scope: ColumnScope, state: BankLinkUiState, coordinator: BankLinkCoordinator) {
    // The title names the bank when known and otherwise the customer. The lede picks a two-name or
    // a customer-only variant in the same way.
    val app = appName(state)
    val bank = bankName(state)
    scope.BankColumnScreen(
        title = stringResource(R.string.didit_bank_link_once_title, bank ?: app),
        subtitle = if (bank != null) {
            stringResource(R.string.didit_bank_link_once_lede, bank, app)
        } else {
            stringResource(R.string.didit_bank_link_once_lede_generic, app)
        },
        note = null,
        buttons = buildList {
            add(
                BankButton(
                    text = stringResource(R.string.didit_bank_link_once_continue),
                    primary = true,
                    loading = state.isBusy,
                    onClick = remember(coordinator) { { coordinator.confirm("one_time_fallback", true) } }
                )
            )
            if (state.canOpenBankList) {
                add(
                    BankButton(
                        text = stringResource(R.string.didit_bank_choose_another_bank),
                        primary = false,
                        enabled = !state.isBusy,
                        onClick = remember(coordinator) { coordinator::openAnotherBank }
                    )
                )
            }
        }
    ) {
        // Steps explainer.
        StepRow(stringResource(R.string.didit_bank_link_once_p1), stringResource(R.string.didit_bank_link_once_p1_desc))
        StepRow(stringResource(R.string.didit_bank_link_once_p2), stringResource(R.string.didit_bank_link_once_p2_desc))
        StepRow(stringResource(R.string.didit_bank_link_once_p3), stringResource(R.string.didit_bank_link_once_p3_desc))
        actionErrorText(state)?.let { BankTextNote(it, topPadding = 16.dp) }
    }
}

@Composable
internal fun CollectingScreen(scope: ColumnScope, state: BankLinkUiState) {
    // A no-button progress screen with a spinner in its body. The action error note, if there is
    // one, follows the centered screen.
    scope.BankCenterScreen(
        title = stringResource(R.string.didit_bank_link_collecting_title),
        description = stringResource(R.string.didit_bank_link_collecting_lede),
        note = null,
        buttons = emptyList()
    ) { FlowSpinner() }
    actionErrorText(state)?.let { BankTextNote(it) }
}

@Composable
internal fun FinishingScreen(scope: ColumnScope, onContinue: () -> Unit) {
    // A spinner is shown together with an enabled continue button, so the user can move on while
    // finishing is still shown.
    scope.BankCenterScreen(
        title = stringResource(R.string.didit_bank_link_finishing_title),
        description = stringResource(R.string.didit_bank_link_finishing_lede),
        note = null,
        buttons = listOf(
            BankButton(text = stringResource(R.string.didit_common_continue), primary = true, onClick = onContinue)
        )
    ) { FlowSpinner() }
}

// Lays out the result of a completed bank link, with its lede text,
// account count, notes and manage action.
@Composable
internal fun SuccessScreen(
    scope: ColumnScope,
    state: BankLinkUiState,
    onDone: () -> Unit,
) {
    // The title is chosen with one-time first, then reused, then fresh. The lede follows the same
    // order and also branches on whether an end date is known. For example, a reused link with an
    // end date uses the reused lede that names the date, and a fresh link with no date uses the
    // generic plural lede.
    val context = LocalContext.current
    val app = appName(state)
    val detail = state.state
    val isOneTime = state.effectiveAccess == BankLinkAccess.ONE_TIME
    val reused = detail?.detail?.reused == true
    // A missing count becomes 0, so the plural forms below pick their zero-count wording instead
    // of failing on null.
    val accountsCount = detail?.detail?.accountsCount ?: 0
    val endsAtLabel = formatDate(detail?.detail?.endsAt)
    // A one-time link never offers the manage link, whatever URL the session carries.
    val manageUrl = if (isOneTime) null else detail?.detail?.safeManageUrl
    scope.BankColumnScreen(
        title = stringResource(
            if (isOneTime) {
                R.string.didit_bank_link_success_title_once
            } else if (reused) {
                R.string.didit_bank_link_success_title_reused
            } else {
                R.string.didit_bank_link_success_title
            }
        ),
        subtitle = if (isOneTime) {
            stringResource(R.string.didit_bank_link_success_lede_once, app)
        } else if (reused && endsAtLabel != null) {
            stringResource(R.string.didit_bank_link_success_lede_reused, app, endsAtLabel)
        } else if (reused) {
            stringResource(R.string.didit_bank_link_success_lede_reused_generic, app)
        } else {
            if (endsAtLabel != null) {
                pluralStringResource(R.plurals.didit_bank_link_success_lede, accountsCount, accountsCount, app, endsAtLabel)
            } else {
                pluralStringResource(R.plurals.didit_bank_link_success_lede_generic, accountsCount, accountsCount, app)
            }
        },
        note = null,
        buttons = listOf(BankButton(stringResource(R.string.didit_common_continue), primary = true, onClick = onDone)),
        blocks = {
            BankSectionLabel(pluralStringResource(R.plurals.didit_bank_link_success_accounts, accountsCount, accountsCount))
            if (endsAtLabel != null && !isOneTime && !reused) {
                // The "until" line is shown only for a fresh, non-one-time link. A reused link
                // already names its date in the lede.
                BankTextNote(stringResource(R.string.didit_bank_link_success_until, endsAtLabel))
            }
            if (isOneTime) {
                BankTextNote(stringResource(R.string.didit_bank_link_success_nothing_stays))
            }
            if (detail?.detail?.reduced == true) {
                BankTextNote(stringResource(R.string.didit_bank_link_success_reduced, app))
            }
            if (detail?.progress?.initialStatus == "partial") {
                // Shown when the session's progress reports the "partial" initial status.
                BankTextNote(stringResource(R.string.didit_bank_link_success_partial_read))
            }
            if (!isOneTime) {
                BankTextNote(stringResource(R.string.didit_bank_link_success_renew_ask))
            }
            if (manageUrl != null) {
                val openManage = remember(context, manageUrl) {
                    {
                        bankRedirectIntent(context, manageUrl)?.let { context.startActivity(it) }
                        // The explicit Unit makes the lambda return Unit. Without it, the
                        // safe-call let would make the lambda's type return Unit?.
                        Unit
                    }
                }
                BankLink(text = stringResource(R.string.didit_bank_link_success_manage), onClick = openManage)
            }
            actionErrorText(state)?.let {
                BankTextNote(it, topPadding = 16.dp)
            }
        }
    )
}

// The screen shown once a bank link has ended, and the choice of title,
// description and buttons for each kind of ending.

@Composable
internal fun ColumnScope.EndedScreen(state: BankLinkUiState, coordinator: BankLinkCoordinator) {
    val ending = state.ending
    val app = appName(state)
    val bank = bankName(state)
    // The renewal end date comes from the link's renew block and is formatted in the session
    // locale. A null date selects the generic lede in endingCopy.
    val copy = endingCopy(ending, app, bank, formatDate(state.link?.renew?.currentEndsAt), hasAppName(state), state.canRetryRedeem)
    // The argument lists are spread into the format call, so their length and order must match the
    // placeholders of the chosen string.
    val title = stringResource(copy.title, *copy.titleArgs.toTypedArray())
    val description = stringResource(copy.description, *copy.args.toTypedArray())
    val buttons = buildList {
        // The button sets by case: BANK_UNAVAILABLE with a retryable bank gives a primary retry
        // plus a secondary choice of another bank when the list can be opened. ONGOING_UNAVAILABLE
        // or CORPORATE_APPROVAL with the list available gives a primary choice of another bank.
        // Continue is always added last.
        if (state.ending == BankLinkEnding.BANK_UNAVAILABLE && state.canRetryBank) {
            add(BankButton(text = stringResource(R.string.didit_bank_try_again), primary = true, enabled = !state.isBusy, onClick = coordinator::retryBankStart))
            if (state.canOpenBankList) {
                add(BankButton(text = stringResource(R.string.didit_bank_choose_another_bank), primary = false, enabled = !state.isBusy, onClick = coordinator::openAnotherBank))
            }
        }
        if (state.canOpenBankList && (state.ending == BankLinkEnding.ONGOING_UNAVAILABLE || state.ending == BankLinkEnding.CORPORATE_APPROVAL)) {
            add(BankButton(text = stringResource(R.string.didit_bank_choose_another_bank), primary = true, enabled = !state.isBusy, onClick = coordinator::openAnotherBank))
        }
        // A redeem retry is added independently of the ending, so it can sit beside the bank
        // buttons above.
        if (state.canRetryRedeem) {
            add(BankButton(text = stringResource(R.string.didit_bank_try_again), primary = true, enabled = !state.isBusy, onClick = coordinator::retryRedeem))
        }
        // "Continue" is the primary action only when nothing else is offered.
        add(BankButton(text = stringResource(R.string.didit_common_continue), primary = isEmpty(), onClick = coordinator::close))
    }
    // Positional order: title, description, no note, then the buttons, with the illustration as
    // the body.
    BankCenterScreen(title, description, null, buttons) {
        EndedIllustration()
    }
    actionErrorText(state)?.let { BankTextNote(it) }
}

/**
 * Maps an ending to its title and lede resources plus their format arguments. The app name is the
 * usual argument. A missing customer name swaps in the no-app ledes for EXPIRED, CANCELLED and
 * RENEW_EXPIRED, and a null renewal date swaps in the generic ledes for RENEW_NOT_NEEDED and
 * RENEW_MISMATCH.
 */
private fun endingCopy(
    ending: BankLinkEnding,
    app: String,
    bank: String?,
    renewEnd: String?,
    hasApp: Boolean,
    canRetry: Boolean = false,
): EndingCopy = when (ending) {
    // Without the application name the wording is softened.
    BankLinkEnding.EXPIRED, BankLinkEnding.CANCELLED -> if (hasApp) EndingCopy(R.string.didit_bank_link_ended_cancelled_title, R.string.didit_bank_link_ended_cancelled_lede, listOf(app)) else EndingCopy(R.string.didit_bank_link_ended_cancelled_title, R.string.didit_bank_link_ended_cancelled_lede_no_app)
    BankLinkEnding.CONSENT_DECLINED -> EndingCopy(R.string.didit_bank_link_ended_consent_declined_title, R.string.didit_bank_link_ended_consent_declined_lede, listOf(app))
    BankLinkEnding.DECLINED -> EndingCopy(R.string.didit_bank_link_ended_declined_title, R.string.didit_bank_link_ended_declined_lede, listOf(app))
    // With a known bank, the bank title is used with the bank as its argument, and the lede names
    // the bank. Without a bank, the generic title takes no arguments, because listOfNotNull gives
    // an empty list, and the lede falls back to the app name.
    BankLinkEnding.BANK_UNAVAILABLE -> EndingCopy(
        if (bank != null) R.string.didit_bank_link_ended_bank_down_title else R.string.didit_bank_link_ended_bank_down_title_generic,
        R.string.didit_bank_link_ended_bank_down_lede,
        listOf(bank ?: app),
        listOfNotNull(bank),
    )
    BankLinkEnding.BANK_CANCELLED -> EndingCopy(R.string.didit_bank_link_ended_bank_cancelled_title, R.string.didit_bank_link_ended_bank_cancelled_lede, listOf(app))
    BankLinkEnding.ONGOING_UNAVAILABLE -> EndingCopy(R.string.didit_bank_link_ended_ongoing_unavailable_title, R.string.didit_bank_link_ended_ongoing_unavailable_lede, listOf(app))
    BankLinkEnding.CORPORATE_APPROVAL -> EndingCopy(R.string.didit_bank_link_ended_corporate_title, R.string.didit_bank_link_ended_corporate_lede, listOf(app))
    BankLinkEnding.READ_LIMIT -> EndingCopy(R.string.didit_bank_link_ended_read_limit_title, R.string.didit_bank_link_ended_read_limit_lede, listOf(app))
    BankLinkEnding.LINK_USED -> EndingCopy(R.string.didit_bank_link_ended_link_used_title, R.string.didit_bank_link_ended_link_used_lede, listOf(app))
    BankLinkEnding.COMPLETED -> EndingCopy(R.string.didit_bank_link_ended_read_limit_title, R.string.didit_bank_link_ended_completed_lede, listOf(app))
    BankLinkEnding.RENEW_NOT_NEEDED ->
        if (renewEnd != null) EndingCopy(R.string.didit_bank_link_ended_renew_not_needed_title, R.string.didit_bank_link_ended_renew_not_needed_lede, listOf(app, renewEnd))
        else EndingCopy(R.string.didit_bank_link_ended_renew_not_needed_title, R.string.didit_bank_link_ended_renew_not_needed_lede_generic, listOf(app))
    BankLinkEnding.RENEW_EXPIRED -> if (hasApp) EndingCopy(R.string.didit_bank_link_ended_renew_expired_title, R.string.didit_bank_link_ended_renew_expired_lede, listOf(app)) else EndingCopy(R.string.didit_bank_link_ended_renew_expired_title, R.string.didit_bank_link_ended_renew_expired_lede_no_app)
    BankLinkEnding.RENEW_MISMATCH ->
        if (renewEnd != null) EndingCopy(R.string.didit_bank_link_ended_renew_mismatch_title, R.string.didit_bank_link_ended_renew_mismatch_lede, listOf(app, renewEnd))
        else EndingCopy(R.string.didit_bank_link_ended_renew_mismatch_title, R.string.didit_bank_link_ended_renew_mismatch_lede_generic, listOf(app))
    // A failure the user can now retry reads differently from a dead end.
    BankLinkEnding.FAILED -> if (canRetry) EndingCopy(R.string.didit_bank_link_ended_failed_title, R.string.didit_bank_link_ended_failed_retry_lede) else EndingCopy(R.string.didit_bank_link_ended_failed_title, R.string.didit_bank_link_ended_failed_lede, listOf(app))
}

@Composable
internal fun ColumnScope.RenewEntryScreen(state: BankLinkUiState, coordinator: BankLinkCoordinator) {
    // The renewal dates come from the link's renew block. The specific lede needs both dates, so
    // one missing date selects the generic lede that names the app.
    val app = appName(state)
    val bank = bankName(state)
    val renew = state.link?.renew
    val currentEnd = formatDate(renew?.currentEndsAt)
    val newEnd = formatDate(renew?.newEndsAt)

    BankColumnScreen(
        title = stringResource(R.string.didit_bank_link_renew_entry_title, app),
        subtitle = if (currentEnd != null && newEnd != null) {
            stringResource(R.string.didit_bank_link_renew_entry_lede, currentEnd, newEnd)
        } else {
            stringResource(R.string.didit_bank_link_renew_entry_lede_generic, app)
        },
        note = BankNote(if (bank != null) stringResource(R.string.didit_bank_link_renew_note_bank, bank)
            else stringResource(R.string.didit_bank_link_renew_note_bank_generic)),
        buttons = listOf(
            BankButton(if (bank != null) stringResource(R.string.didit_bank_link_renew_continue, bank)
                else stringResource(R.string.didit_bank_link_renew_continue_generic),
                true, loading = state.isBusy, onClick = { coordinator.continueRenewal() }),
            BankButton(stringResource(R.string.didit_bank_link_reuse_not_now),
                false, enabled = !state.isBusy, onClick = { coordinator.decline() }),
        ),
    ) {
        RenewSummary(state)
        actionErrorText(state)?.let { BankTextNote(it, 16.dp) }
    }
}

@Composable
internal fun ColumnScope.RenewConfirmScreen(state: BankLinkUiState, coordinator: BankLinkCoordinator) {
    val app = appName(state)
    BankColumnScreen(
        title = stringResource(R.string.didit_bank_link_renew_entry_title, app),
        subtitle = stringResource(R.string.didit_bank_link_renew_confirm_lede),
        note = BankNote(stringResource(R.string.didit_bank_link_renew_note_confirm)),
        buttons = listOf(
            BankButton(stringResource(R.string.didit_bank_link_renew_keep), true, loading = state.isBusy, onClick = { coordinator.reconfirm(true) }),
            BankButton(stringResource(R.string.didit_bank_link_renew_stop), false, enabled = !state.isBusy, onClick = { coordinator.reconfirm(false) }),
        ),
    ) {
        RenewSummary(state)
        actionErrorText(state)?.let { BankTextNote(it, 16.dp) }
    }
}

@Composable
private fun RenewSummary(state: BankLinkUiState) {
    // Summarizes a renewal as an app row, an optional bank row and end-date notes. Both dates are
    // formatted in the session locale before they are compared.
    val renew = state.link?.renew
    val inst = state.link?.institution
    val currentEnd = formatDate(renew?.currentEndsAt)
    // The dates are compared as formatted strings. For example, current date A with new date B
    // shows the new-end note for B and the now-ends note for A. With equal dates, only the
    // now-ends note is shown.
    val newEnd = formatDate(renew?.newEndsAt)
    // Only mention the new end date when it differs from the current one
    val changedEnd = newEnd.takeIf { it != null && it != currentEnd }
    // Scopes with no known wording are dropped. An empty result becomes null, so the app row has
    // no subtitle.
    val reads = scopeWordsOf(renew?.scopes ?: emptyList()).ifEmpty { null }
    BankRow(appName(state), { BankAppMark(28.dp) },
        if (reads != null) stringResource(R.string.didit_bank_link_renew_reads, reads) else null)
    // The bank row appears only when the link names an institution. Its plural counts the
    // renewal's accounts, and a missing list counts as 0.
    if (inst != null) BankRow(inst.name.orEmpty(),
        { BankMark(inst.name.orEmpty(), inst.logoUrl, 28.dp) },
        pluralStringResource(R.plurals.didit_bank_link_reuse_accounts, renew?.accounts?.size ?: 0, renew?.accounts?.size ?: 0))
    changedEnd?.let { BankTextNote(stringResource(R.string.didit_bank_link_reuse_new_end, it)) }
    (currentEnd ?: newEnd)?.let { BankTextNote(stringResource(R.string.didit_bank_link_reuse_now_ends, it)) }
}

// Renew success and unavailable screens and the helpers that name the customer, bank,
// scopes and errors shown on them.
@Composable
internal fun RenewSuccessScreen(
    scope: ColumnScope,
    state: BankLinkUiState,
    onClose: () -> Unit,
) {
    // A renewal success is always treated as a lasting link: the manage link is not gated on
    // one-time access here, unlike SuccessScreen.
    val context = LocalContext.current
    val appName = appName(state)
    // Show the new end date when available, else a generic line.
    val detail = state.state?.detail
    val count = detail?.accountsCount ?: 0
    val endDate = formatDate(detail?.endsAt)
    val manageUrl = detail?.safeManageUrl
    scope.BankColumnScreen(
        title = stringResource(R.string.didit_bank_link_success_renew_title),
        subtitle = endDate?.let {
            // With an end date, the dated plural lede names it. Otherwise the generic plural lede
            // is used. Both take the count twice: once to pick the form and once as the number.
            pluralStringResource(R.plurals.didit_bank_link_success_renew_lede, count, count, appName, it)
        } ?: pluralStringResource(R.plurals.didit_bank_link_success_renew_lede_generic, count, count, appName),
        note = null,
        buttons = listOf(
            BankButton(
                text = stringResource(R.string.didit_common_continue),
                primary = true,
                onClick = onClose,
            ),
        ),
        blocks = {
            BankSectionLabel(pluralStringResource(R.plurals.didit_bank_link_success_accounts, count, count))
            if (endDate != null) {
                BankTextNote(stringResource(R.string.didit_bank_link_success_until, endDate))
            }
            BankTextNote(stringResource(R.string.didit_bank_link_success_renew_ask))
            if (manageUrl != null) {
                // When no intent can be built for the manage URL, the tap does nothing.
                BankLink(
                    text = stringResource(R.string.didit_bank_link_success_manage),
                    onClick = {
                        val intent = bankRedirectIntent(context, manageUrl)
                        if (intent != null) context.startActivity(intent)
                    },
                )
            }
        },
    )
}

@Composable
internal fun RenewUnavailableScreen(
    scope: ColumnScope,
    state: BankLinkUiState,
    onClose: () -> Unit,
) {
    // Reuses the failed-ending title and lede with the customer name. Close is the single primary
    // button, and the mark is empty.
    scope.BankCenterScreen(
        title = stringResource(R.string.didit_bank_link_ended_failed_title),
        description = stringResource(R.string.didit_bank_link_ended_failed_lede, appName(state)),
        note = null,
        buttons = listOf(BankButton(stringResource(R.string.didit_common_close), primary = true, onClick = onClose)),
        mark = {},
    )
}

/** Raw customer name read off the link, or empty when there is none. */
private fun rawAppName(ui: BankLinkUiState): String =
    bankLinkCustomerName(ui.link?.customer?.name)
        ?: ""

/** Raw institution name: the first non-blank one from the session, the link or the chosen institution. */
internal fun rawBankName(ui: BankLinkUiState): String? {
    // Precedence is session detail, then the link's institution, then the institution chosen in
    // the picker. A blank value at any level falls through to the next. For example, a blank
    // session name with a link name "X" returns "X".
    ui.state?.detail?.institutionName?.takeIf { it.isNotBlank() }?.let { return it }
    ui.link?.institution?.name?.takeIf { it.isNotBlank() }?.let { return it }
    return ui.institution?.name?.takeIf { it.isNotBlank() }
}

/**
 * Wrap [value] in a BiDi isolate for the current locale so a name written in the other
 * direction can't reorder the text around it.
 */
@Composable
internal fun isolated(value: String): String =
    BidiFormatter.getInstance(LocalConfiguration.current.locales[0]).unicodeWrap(value)

/**
 * Both the customer name and the generic company fallback are BiDi-wrapped, so callers can always
 * pass the result as a format argument.
 */
@Composable
internal fun appName(state: BankLinkUiState): String =
    bankLinkCustomerName(state.link?.customer?.name)?.let { isolated(it) }
        ?: isolated(stringResource(R.string.didit_bank_link_common_the_company))

/**
 * False when the customer name is missing or blank. endingCopy uses this to choose the ledes that
 * do not name the app.
 */
private fun hasAppName(ui: BankLinkUiState): Boolean = rawAppName(ui).isNotBlank()

/**
 * Null when none of the three sources has a non-blank name. Callers use that null to choose
 * generic wording.
 */
@Composable
internal fun bankName(state: BankLinkUiState): String? = rawBankName(state)?.let { isolated(it) }

/**
 * Copies the id, name, country and logo of a picker entry into the reference type.
 */
internal fun institutionRef(bank: LinkInstitution): LinkInstitutionRef =
    LinkInstitutionRef(id = bank.id, name = bank.name, country = bank.country, logoUrl = bank.logoUrl)

/** Comma-separated words for the link's data scopes ("Transactions, Balances"). */
@Composable
private fun scopeWords(state: BankLinkUiState): String =
    scopeWordsOf(state.link?.data ?: emptyList())

@Composable
private fun scopeWordsOf(list: List<String>): String {
    // Unknown scope keys are dropped and the input order is kept. For example, ["transactions",
    // "foo", "balances"] gives the transactions and balances words joined by ", ", and an empty
    // list gives an empty string.
    val map = list.mapNotNull {
        when (it) {
            "transactions" -> stringResource(R.string.didit_bank_link_scope_transactions)
            "accounts" -> stringResource(R.string.didit_bank_link_scope_accounts)
            "balances" -> stringResource(R.string.didit_bank_link_scope_balances)
            else -> null
        }
    }
    return map.joinToString(", ")
}

@Composable
internal fun actionErrorText(state: BankLinkUiState): String? =
    when (state.actionError?.code) {
        // Codes that the email and code screens show inline map to null, as does no error at all.
        // Network and rate-limit errors get their own text, and any other code gets the generic
        // message.
        null, "invalid_email", "invalid_code", "code_attempts_exhausted" -> null
        "network" -> stringResource(R.string.didit_bank_link_error_network)
        "rate_limited" -> stringResource(R.string.didit_bank_link_error_rate_limited)
        else -> stringResource(R.string.didit_bank_link_error_generic)
    }

/**
 * A null type or any type not listed falls back to the "other" label.
 */
@Composable
private fun accountTypeLabel(accountType: String?): String {
    return stringResource(
        when (accountType) {
            "current" -> R.string.didit_bank_link_accounts_type_current
            "savings" -> R.string.didit_bank_link_accounts_type_savings
            "card" -> R.string.didit_bank_link_accounts_type_card
            "loan" -> R.string.didit_bank_link_accounts_type_loan
            "investment" -> R.string.didit_bank_link_accounts_type_investment
            else -> R.string.didit_bank_link_accounts_type_other
        }
    )
}

@Composable
private fun formatDate(date: String?): String? {
    // Uses the session locale provided by the host. A null result from formatBankLinkDate makes
    // callers switch to their generic, date-free wording.
    val locale = LocalConfiguration.current.locales[0]!!; return formatBankLinkDate(date, locale)
}
