/*
 * Renders the pre-verification welcome screen in three variants: a fresh start, a welcome-back for
 * a session resumed partway through, and a re-submission of declined steps when a RedoContent is
 * passed. StartKYCScreen works out the variant, the button label and the step list from its
 * arguments and from shared SDK state (session step data, copy overrides, theme settings), then
 * hands the pieces to the private composables below. Those pieces are the logo and headline, one
 * row per step with optional progress dots, a note, and the legal text. Two saveable flags open
 * the data-use sheet and the sandbox scenario picker over the scaffold. The legal text is built
 * from string resources whose link tags are either turned into tappable spans or stripped down to
 * plain text.
 */
package me.didit.sdk.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.round
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.localization.CopyOverrides
import me.didit.sdk.core.network.EventService
import me.didit.sdk.features.sandbox.ui.SandboxPicker
import me.didit.sdk.features.sandbox.ui.sandboxPickerAvailable
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.DataUseSheet
import me.didit.sdk.ui.components.DiditColoredLogo
import me.didit.sdk.ui.components.FlowButton
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.FlowCheckState
import me.didit.sdk.ui.components.FlowDot
import me.didit.sdk.ui.components.FlowNote
import me.didit.sdk.ui.components.FlowRow
import me.didit.sdk.ui.components.FlowScaffold
import me.didit.sdk.ui.components.FlowSheetFocusReturn
import me.didit.sdk.ui.components.FlowTopBar
import me.didit.sdk.ui.components.estimatedMinutes
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.flow.FlowFlags
import me.didit.sdk.ui.flow.getFlowAppName
import me.didit.sdk.ui.flow.flowIcon
import me.didit.sdk.ui.flow.isWhiteLabel
import me.didit.sdk.ui.flow.nodePosition
import me.didit.sdk.ui.flow.welcomeRow
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Fallback targets for the legal links: the privacy notice is used whenever
 * ThemeManager.privacyPolicyUrl is null, and the terms URL is always used for the terms link.
 */
internal const val DIDIT_PRIVACY_NOTICE_URL = "https://veriform.example/terms/verification-privacy-notice"
internal const val DIDIT_TERMS_URL = "https://veriform.example/terms/identity-verification"

/**
 * Welcome screen shown before the verification steps start; also used to
 * welcome back a resumed session and to re-submit declined steps.
 */
@Composable
internal fun StartKYCScreen(
    features: List<FeatureType>,
    /** Number of steps already completed on a resumed session; 0 on a fresh one. */
    resumedAt: Int,
    onContinue: () -> Unit,
    /** Null when there is nothing to go back to. */
    onBack: (() -> Unit)? = null,
    /** Set when re-submitting declined steps. Swaps in the redo head and
     *  the redo's own step list. */
    redo: RedoContent? = null,
    modifier: Modifier = Modifier,
) {
    // Saveable, so an open data-use sheet stays open when the activity is recreated.
    var showDataSheet by rememberSaveable { mutableStateOf(false) }
    // The same requester is attached to the privacy note's text and passed with the sheet flag,
    // which ties that element to the sheet's open state.
    val dataSheetLink = remember { FocusRequester() }
    FlowSheetFocusReturn(open = showDataSheet, opener = dataSheetLink)
    val appName = getFlowAppName()

    // A resumed session that still has steps left gets the welcome-back variant.
    val returning = resumedAt in 1 until features.size && redo == null
    var showSandboxPicker by rememberSaveable { mutableStateOf(false) }
    // Never offered on the welcome-back screen; re-checked whenever the picker opens or closes.
    val sandbox = !returning && remember(showSandboxPicker) { sandboxPickerAvailable() }
    // Attached to the "choose scenario" button so the picker's open state is paired with that
    // button.
    val sandboxOpener = remember { FocusRequester() }
    FlowSheetFocusReturn(open = showSandboxPicker, opener = sandboxOpener)

    // The explicit empty-list branch matters because all() returns true on an empty list. Without
    // it, a screen with no steps would be treated as selfie-only.
    val selfieOnly = when {
        redo != null -> redo.isSelfieOnly
        features.isNotEmpty() -> features.all { it.isFaceRelated }
        else -> false
    }
    // Face rows lose their detail text only for a redo that neither matches an ID nor is
    // selfie-only.
    val plainSelfie = redo != null && !redo.matchesId && !redo.isSelfieOnly

    val isKyb = features.any { it.isKybRelated }

    val shortLegal = FlowFlags.shortLegalText
    // Order of precedence: the welcome-back screen always says continue. A redo uses the singular
    // or plural redo label, and short legal mode uses the start label. Each of those two derived
    // labels is skipped when a copy override for the continue text exists, and the override string
    // is used instead.
    val label = when {
        returning -> stringResource(R.string.didit_common_continue)
        redo != null && !CopyOverrides.active.containsKey("didit_start_continue") ->
            stringResource(
                if (redo.plan.count == 1) R.string.didit_flow_redo_button_one
                else R.string.didit_flow_redo_button_other,
            )
        !CopyOverrides.active.containsKey("didit_start_continue") && shortLegal ->
            stringResource(R.string.didit_flow_start)
        else -> stringResource(R.string.didit_start_continue)
    }

    // Keyed only on returning, so the view event is sent when the screen enters composition and
    // again only if returning changes.
    LaunchedEffect(returning) {
        EventService.stepViewed(
            when {
                returning -> "welcome_back"
                redo != null -> "redo"
                else -> "welcome"
            },
        )
    }
    // Shared by the primary button, the quiet start-without-scenario button and the picker's start
    // callback. The click is logged before onContinue runs.
    val start: () -> Unit = {
        EventService.buttonClicked(
            component = SessionEventComponent.PRIMARY_BUTTON,
            step = SessionEventStep.START_KYC,
            buttonText = "Continue",
        )
        onContinue()
    }
    // The Box lets the sheets below draw on top of the scaffold rather than inside its layout.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        FlowScaffold(
            topBar = { FlowTopBar(onBack = onBack) },
            // Inactive while either sheet is open.
            contentActive = !showDataSheet && !showSandboxPicker,
            bottomBar = if (!returning && !sandbox) {
                {
                    // Session data may be null, and then recordVideo is false. The legal text
                    // therefore appears only on a fresh or redo screen outside sandbox.
                    val sessionData = DiditSdk.sessionStepData
                    StartLegalText(
                        action = label,
                        faceRelated = features.any { it.isFaceRelated },
                        recordVideo = sessionData?.recordFullSessionVideo == true,
                        shortLegal = shortLegal,
                        redo = redo != null,
                    )
                }
            } else null,
            content = {
                if (returning) SavedChip()
                WelcomeHeader(features, returning, resumedAt, selfieOnly, isKyb, redo, appName)
                // On a resumed session the rows show done / next / waiting against the resume position.
                NodeRows(redo?.features ?: features, selfieOnly, resumedAt.takeIf { returning }, plainSelfie)
                when {
                    // A redo shows only the kept-steps line, and nothing at all when kept is null.
                    // It never shows the privacy note.
                    redo != null -> redo.kept?.let { s ->
                        KeptLine(s)
                    }

                    // The welcome-back branch shows a reassurance note instead of the privacy
                    // note.
                    returning -> {
                        FlowNote(iconRes = R.drawable.didit_ic_flow_shield_check) {
                            Text(stringResource(R.string.didit_flow_back_next), style = FlowType.small)
                        }
                    }

                    // No data-use note in sandbox.
                    !sandbox -> {
                        // Tapping the link only sets the flag; the sheet itself is drawn further
                        // down, outside the scaffold.
                        PrivacyNote(
                            appName = appName,
                            onOpen = { showDataSheet = true },
                            linkFocus = dataSheetLink,
                            panel = true,
                        )
                    }
                }
            },
            actions = {
                // Sandbox: choose a test scenario, or start without one.
                if (sandbox) {
                    // Opening the picker does not start the flow. Starting happens through the
                    // picker's onStart or through the quiet button below.
                    FlowButton(
                        label = stringResource(R.string.didit_sandbox_picker_choose),
                        onClick = { showSandboxPicker = true },
                        modifier = Modifier.focusRequester(sandboxOpener),
                    )
                    FlowButton(
                        label = stringResource(R.string.didit_sandbox_picker_start_without),
                        onClick = start,
                        kind = FlowButtonKind.QUIET,
                    )
                } else {
                    // Outside sandbox there is a single button, labelled with the label chosen
                    // above.
                    FlowButton(label = label, onClick = start)
                }
            },
        )

        // The sheet gets the screen's own features list, not the redo list, and the same
        // privacy-URL fallback as the legal links.
        if (showDataSheet) {
            DataUseSheet(
                appName = appName,
                features = features,
                whiteLabel = isWhiteLabel(),
                privacyUrl = me.didit.sdk.ui.theme.ThemeManager.privacyPolicyUrl ?: DIDIT_PRIVACY_NOTICE_URL,
                onDismiss = { showDataSheet = false },
            )
        }
        if (showSandboxPicker) {
            // The session's requested features, used by the picker to filter scenarios.
            val sessionFeatures: List<String> = DiditSdk.sessionStepData?.features.orEmpty()
            // onStart closes the picker before calling start, so the flag is cleared before
            // onContinue runs.
            SandboxPicker(
                sessionFeatures = sessionFeatures,
                onStart = { showSandboxPicker = false; start() },
                onDismiss = { showSandboxPicker = false },
            )
        }
    }
}

/** Chip telling a returning user that their progress was saved. */
@Composable
private fun SavedChip() {
    // A pill-shaped row: the border and background share CircleShape, and heightIn sets a 28dp
    // minimum height.
    val c = me.didit.sdk.ui.theme.FlowColors.current
    Row(
        modifier = Modifier
            .heightIn(min = 28.dp)
            .border(1.dp, c.lineStrong, CircleShape)
            .background(c.surface, CircleShape)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(painterResource(R.drawable.didit_ic_flow_check), null, Modifier.size(14.dp), tint = c.heading)
        Text(stringResource(R.string.didit_flow_back_saved), color = c.text, style = FlowType.small)
    }
}

/** Logo above the welcome or redo headline. */
@Composable
private fun WelcomeHeader(
    features: List<FeatureType>,
    returning: Boolean,
    resumedAt: Int,
    selfieOnly: Boolean,
    isKyb: Boolean,
    redo: RedoContent?,
    appName: String,
) {
    // Stacks the logo box and the headline 16dp apart, choosing between the redo head and the
    // welcome head.
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 36.dp),
            contentAlignment = Alignment.Center,
        ) {
            // White-label sessions show the app's logo at 72dp; otherwise the colored logo is
            // drawn at 32dp.
            if (isWhiteLabel()) AppLogo(height = 72.dp) else DiditLogo(32.dp)
        }

        if (redo != null) {
            // A redo's own app name, when present, wins over the name resolved for the flow.
            RedoHead(redo, appName = redo.appName ?: appName)
        } else {
            WelcomeHead(features, returning, resumedAt, selfieOnly, isKyb)
        }

    }
}

/** The colored brand logo at the given size. */
@Composable
internal fun DiditLogo(size: Dp) {
    // Forwards the size as the logo's height.
    DiditColoredLogo(height = size)
}

/**
 * Builds the title and lede for the fresh and welcome-back variants; redo screens use RedoHead
 * instead.
 */
@Composable
private fun WelcomeHead(
    features: List<FeatureType>,
    returning: Boolean,
    resumedAt: Int,
    selfieOnly: Boolean,
    isKyb: Boolean,
) {
    val c = me.didit.sdk.ui.theme.FlowColors.current
    val title =
        when {
            // First match wins. Welcome-back beats everything, an overridden title beats the
            // derived ones, and the branded title needs white-label with neither KYB nor
            // selfie-only. Otherwise KYB is checked before selfie-only.
            returning -> stringResource(R.string.didit_flow_back_title)
            // A customized title wins over the derived ones.
            CopyOverrides.active.containsKey("didit_start_title") ->
                stringResource(R.string.didit_start_title)
            isWhiteLabel() && !isKyb && !selfieOnly ->
                stringResource(R.string.didit_flow_welcome_title_brand, getFlowAppName())
            isKyb -> stringResource(R.string.didit_start_title_kyb)
            selfieOnly -> stringResource(R.string.didit_flow_welcome_title_selfie)
            else -> stringResource(R.string.didit_start_title)
        }
    val lede =
        if (returning) {
            // Minutes are estimated over the steps not yet done. With 5 features and resumedAt 2,
            // the last 3 are counted, and the first string gets 2 and 5 as its arguments.
            val left = estimatedMinutes(features.drop(resumedAt))
            // Steps done so far plus the time still left.
            stringResource(R.string.didit_flow_back_done, resumedAt, features.size) + " " +
                pluralStringResource(R.plurals.didit_flow_back_left, left, left)
        } else if (CopyOverrides.active.containsKey("didit_start_subtitle")) {
            // A customized subtitle replaces the derived lede.
            stringResource(R.string.didit_start_subtitle)
        } else {
            // The "what to bring" hint follows the same KYB, then selfie-only precedence. The ID
            // hint appears only when ID verification is one of the steps, and any other mix adds
            // no hint.
            val mins = estimatedMinutes(features)
            // Tell the user up front what they will need.
            val need =
                when {
                    isKyb -> stringResource(R.string.didit_flow_welcome_bring_company)
                    selfieOnly -> stringResource(R.string.didit_flow_welcome_selfie_only)
                    FeatureType.ID_VERIFICATION in features -> stringResource(R.string.didit_flow_welcome_bring_id)
                    else -> null
                }
            // listOfNotNull drops a missing hint, so the lede is then just the minutes sentence
            // with no trailing space.
            listOfNotNull(
                pluralStringResource(R.plurals.didit_flow_welcome_minutes, mins, mins),
                need,
            ).joinToString(" ")
        }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = title,
            color = c.heading,
            style = FlowType.title,
        )
        Text(
            text = lede,
            color = c.textSubtle,
            style = FlowType.lede,
        )
    }
}

/** One row per step; on a resumed session each row carries a done / next / waiting dot. */
@Composable
private fun NodeRows(
    features: List<FeatureType>,
    selfieOnly: Boolean,
    /** Resume position (node index), or null when the rows carry no status dot. */
    resumedAt: Int?,
    /** Face-related rows drop their detail text. */
    plainSelfie: Boolean = false,
) {
    // The session's UBO ownership threshold, rounded for the business rows.
    val sessionData = DiditSdk.sessionStepData
    // kotlin.math.round rounds ties to the even neighbour, so 24.5 becomes 24 and 25.5 becomes 26.
    // A missing session or threshold passes null.
    val threshold: Int? = sessionData?.kybUboOwnershipThreshold?.let { round(it).toInt() }
    Column {
        // node is the list index. It is passed to nodePosition along with the whole list and
        // compared with the resume position below.
        features.forEachIndexed { node, feature ->
            var row =
                welcomeRow(
                    feature = feature,
                    selfieOnly = selfieOnly,
                    position = nodePosition(features, node),
                    uboThreshold = threshold,
                )
            // Only the detail text is cleared; the title and icon stay.
            if (plainSelfie && feature.isFaceRelated) {
                row = row.copy(text = null)
            }
            // Nodes before the resume position are done, the one at it is next, the rest wait.
            val state = when {
                // With no resume position there is no dot, and the subtitle falls through to the
                // row's own text. With resumedAt 2 and 5 rows, rows 0 and 1 are done, row 2 is
                // next, and rows 3 and 4 wait.
                resumedAt == null -> null
                node < resumedAt -> FlowCheckState.DONE
                node == resumedAt -> FlowCheckState.RUNNING
                else -> FlowCheckState.WAITING
            }
            FlowRow(
                iconRef = feature.flowIcon,
                title = row.title,
                subtitle = when (state) {
                    // A done row replaces its detail with a fixed "done" string. A next row wraps
                    // its detail in the "next" string, or shows no subtitle when the detail is
                    // null.
                    FlowCheckState.DONE -> stringResource(R.string.didit_flow_row_done)
                    FlowCheckState.RUNNING -> row.text?.let { stringResource(R.string.didit_flow_row_next, it) }
                    else -> row.text
                },
                surface = ThemeManager.welcomePanel,
                trailing = if (state == null) null else { { FlowDot(state) } },
            )
        }
    }
}

/**
 * The data-use line: plain sentence followed by a link that opens the
 * data-use sheet. With [panel] it uses the theme's welcome panel colors.
 */
@Composable
internal fun PrivacyNote(
    appName: String,
    onOpen: () -> Unit,
    linkFocus: FocusRequester,
    note: String = stringResource(R.string.didit_flow_privacy_note),
    icon: Int = R.drawable.didit_ic_flow_shield_check,
    panel: Boolean = false,
) {
    val c = me.didit.sdk.ui.theme.FlowColors.current
    // Only the panel form takes the welcome panel colors. Without it the note falls back to
    // FlowColors for the link and label.
    val surface = if (panel) ThemeManager.welcomePanel else null
    // The first string is used only when the session is not white-label and ThemeManager.appName
    // is set and not blank. A null or blank name, or white-label, selects the branded string.
    val link = if (!isWhiteLabel() && ThemeManager.appName?.isBlank() == false) {
        stringResource(R.string.didit_flow_privacy_link, appName)
    } else {
        stringResource(R.string.didit_flow_privacy_link_branded, appName)
    }
    val text =
        buildAnnotatedString {
            append(note)
            append(" ")
            // The link is a clickable annotation rather than a URL. Tapping it only calls onOpen,
            // which is how the caller opens its sheet.
            withLink(
                LinkAnnotation.Clickable(
                    tag = "data-use",
                    styles =
                        TextLinkStyles(
                            style =
                                SpanStyle(
                                    color = surface?.link ?: c.accent,
                                    fontWeight = FlowType.book,
                                ),
                        ),
                    linkInteractionListener = { onOpen() },
                ),
            ) { append(link) }
        }
    // The focus requester sits on the whole Text, so focus lands on the note rather than on the
    // link span alone.
    FlowNote(iconRes = icon, surface = surface) {
        Text(
            text = text,
            style = FlowType.small,
            color = surface?.label ?: c.text,
            modifier = Modifier.focusRequester(linkFocus),
        )
    }
}

/**
 * Matches a tag pair such as <termsLink>the terms</termsLink>. Group 1 is the tag name, and the
 * backreference forces the closing tag to use the same name. Group 2 is the inner text, matched
 * lazily so that two links on one line stay separate.
 */
private val LINK_MARKER = Regex("<(\\w+)>(.*?)</\\1>")

/**
 * The legal text under the primary button. Link tags with no known target
 * degrade to their inner text.
 */
@Composable
private fun StartLegalText(
    action: String,
    faceRelated: Boolean,
    recordVideo: Boolean,
    shortLegal: Boolean,
    redo: Boolean = false,
) {
    val c = FlowColors.current
    val context = LocalContext.current
    // Only these two keys are known. A tag with any other name stays as plain text below, and
    // getValue on either key cannot fail.
    val urls = buildMap {
        put("termsLink", DIDIT_TERMS_URL)
        put("privacyLink", me.didit.sdk.ui.theme.ThemeManager.privacyPolicyUrl ?: DIDIT_PRIVACY_NOTICE_URL)
    }
    val style = FlowType.legal.copy(textAlign = TextAlign.Center)
    // Short legal mode and redo screens use plain text plus separate link buttons, then return
    // early. The inline-link path runs only when neither is set.
    if (shortLegal || redo) {
        // Plain text followed by separate tappable Terms and Privacy links.
        val line =
            if (shortLegal) {
                // Short mode builds its own sentences from the action label, adding the face and
                // video sentences only when enabled. filterNotNull drops the disabled ones before
                // joining with spaces.
                listOf(
                    stringResource(R.string.didit_flow_legal_accept, action),
                    if (faceRelated) stringResource(R.string.didit_flow_legal_face, getFlowAppName()) else null,
                    if (recordVideo) stringResource(R.string.didit_flow_legal_video) else null,
                ).filterNotNull().joinToString(" ")
            } else {
                // The redo path, without short mode, reuses the long sentences but puts the button
                // label into the quoted word and strips the link tags.
                val sentences = startLegalSentences(faceRelated, recordVideo)
                sentences.plainLegal(action)
            }
        Text(
            text = line,
            style = style,
            color = c.textSubtle,
            modifier = Modifier.fillMaxWidth(),
        )
        // The negative offset pulls the link row 6dp up toward the sentence above it.
        Row(
            modifier = Modifier.fillMaxWidth().offset(y = (-6).dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        ) {
            listOf(
                R.string.didit_flow_legal_terms to urls.getValue("termsLink"),
                R.string.didit_flow_legal_privacy to urls.getValue("privacyLink"),
            ).forEach { (res, target) ->
                Box(
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .clickable(role = Role.Button) {
                            // The link opens in whatever app handles ACTION_VIEW for the URL, not
                            // through the URI handler used on the inline path.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
                        }
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(res),
                        style = FlowType.legal.copy(textDecoration = TextDecoration.Underline),
                        color = c.textSubtle,
                    )
                }
            }
        }
        // Stops here so the inline-link text below is never drawn in addition to these links.
        return
    }
    val sentences = startLegalSentences(faceRelated, recordVideo)
    val line = sentences.joinToString(" ")
    val uri = LocalUriHandler.current
    val annotated =
        buildAnnotatedString {
            var cursor = 0
            // For "Read <termsLink>the terms</termsLink>." the text "Read " is appended first,
            // then "the terms" as a link to the terms URL. The cursor then moves past the closing
            // tag.
            LINK_MARKER.findAll(line).forEach { match ->
                append(line.substring(cursor, match.range.first))
                // A tag name missing from urls still drops its tags and keeps the inner text, only
                // without a link.
                val url = urls[match.groupValues[1]]
                if (url != null) {
                    withLink(
                        LinkAnnotation.Clickable(
                            tag = url,
                            styles =
                                TextLinkStyles(
                                    style = SpanStyle(
                                        color = c.textSubtle,
                                        textDecoration = TextDecoration.Underline,
                                    ),
                                ),
                            linkInteractionListener = { uri.openUri(url) },
                        ),
                    ) { append(match.groupValues[2]) }
                } else {
                    withStyle(SpanStyle()) { append(match.groupValues[2]) }
                }
                // range.last is inclusive, hence the +1, which makes the next slice start right
                // after the closing tag.
                cursor = match.range.last + 1
            }
            // Appends whatever follows the last match; when the line has no tags at all, this is
            // the whole line.
            if (cursor < line.length) append(line.substring(cursor))
        }
    Text(text = annotated, style = style, color = c.textSubtle, modifier = Modifier.fillMaxWidth().padding(horizontal = DiditDimensions.spacingXXS))
}

/**
 * An opening quote mark (straight or one of several typographic forms), then one or more
 * characters that are neither a closing quote nor an angle bracket, then a closing quote.
 * Excluding the angle brackets keeps a match from running into a link tag.
 */
private val QUOTED_ACTION = Regex("([\"\u201c\u201e\u00ab\u00bb\u300c\u300e])[^\"\u201d\u201c\u00bb\u00ab\u300d\u300f<>]+([\"\u201d\u201c\u00bb\u00ab\u300d\u300f])")

/**
 * Joins the sentences into one line: the first quoted token of the first
 * sentence is replaced by [action] (quote marks kept) and link tags are
 * reduced to their inner text.
 */
private fun List<String>.plainLegal(action: String): String {
    // Only the first sentence and its first quoted token change. With action "Continue", 'Tap
    // "Start" to agree' becomes 'Tap "Continue" to agree'. When there is no quoted token, the
    // sentence is kept as it is.
    val lines =
        mapIndexed { i, s ->
            if (i != 0) s else QUOTED_ACTION.find(s)?.let { q ->
                s.replaceRange(q.range, q.groupValues[1] + action + q.groupValues[2])
            } ?: s
        }
    val joined = lines.joinToString(" ")
    // Tags are stripped after joining, so every sentence loses its link markup, not only the
    // first.
    return LINK_MARKER.replace(joined) { it.groupValues[2] }
}

@Composable
private fun RedoHead(redo: RedoContent, appName: String) {
    val c = me.didit.sdk.ui.theme.FlowColors.current
    val plan = redo.plan
    // A count of exactly 1 selects the singular strings; any other count, including 0, selects the
    // plural ones.
    val form = if (plan.count == 1) "one" else "other"
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An expired plan overrides the count choice for both the title and the lede, and the lede
        // then does not use the app name.
        Text(
            text = stringResource(
                if (plan.isExpired) R.string.didit_resubmit_expired_title
                else if (form == "one") R.string.didit_flow_redo_title_one
                else R.string.didit_flow_redo_title_other,
            ),
            style = FlowType.title,
            color = c.heading,
        )
        Text(
            text = if (plan.isExpired) stringResource(R.string.didit_resubmit_expired_lead)
            else stringResource(if (form == "one") R.string.didit_flow_redo_text_one else R.string.didit_flow_redo_text_other, appName),
            style = FlowType.lede,
            color = c.textSubtle,
        )
    }
    // The reasons panel is hidden for expired plans and for plans without lines.
    if (!plan.isExpired && plan.lines.isNotEmpty()) FlowNote(
        iconRes = R.drawable.didit_ic_flow_alert,
        bg = c.warningBg,
        border = c.warningLine,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A line with a step gets "step:" as its bold prefix; one without falls back to a
            // generic reason label.
            plan.lines.forEach { line ->
                val label = line.step?.let { "$it:" } ?: stringResource(R.string.didit_flow_redo_reason)
                // Step name in medium weight before each reason.
                Text(
                    text =
                        buildAnnotatedString {
                            withStyle(
                                SpanStyle(color = c.heading, fontWeight = FontWeight.Medium),
                            ) { append(label) }
                            append(" ")
                            append(line.reason)
                        },
                    style = FlowType.small,
                    color = c.text,
                )
            }
        }
    }
}

/**
 * Pairs a done dot with the formatted string that says which steps are kept.
 */
@Composable private fun KeptLine(s: String) {
    val c = me.didit.sdk.ui.theme.FlowColors.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        FlowDot(FlowCheckState.DONE)
        Text(
            text = stringResource(R.string.didit_flow_redo_kept, s),
            style = FlowType.small,
            color = c.textSubtle,
        )
    }
}

// The legal sentences: intro, one per enabled option (face recognition,
// full-session video), and the outro.
@Composable
internal fun startLegalSentences(
    faceRelated: Boolean,
    recordVideo: Boolean,
): List<String> {
    // The order is fixed: intro first, then the face sentence, then the video sentence, each only
    // when enabled, and the outro last. So the list holds between 2 and 4 sentences. The face
    // sentence falls back to a fixed name when ThemeManager.appName is null.
    return buildList {
        add(stringResource(R.string.didit_start_legal_intro))
        if (faceRelated) {
            add(stringResource(R.string.didit_start_legal_face_recognition, ThemeManager.appName ?: "Veriform"))
        }
        if (recordVideo) {
            add(stringResource(R.string.didit_start_legal_session_video))
        }
        add(stringResource(R.string.didit_start_legal_outro))
    }
}
