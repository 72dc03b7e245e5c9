/*
 * Builds modal bottom sheets for a flow: a generic animated sheet, plus a data-use explanation
 * sheet and a searchable language picker built on it. FlowSheet draws a scrim and a panel inside
 * the caller's Box, and one Animatable drives the scrim opacity and the panel's slide and fade
 * together. FlowLanguageHost wraps screen content and publishes the current language code and an
 * opener callback through LocalFlowChrome. It shows LanguageSheet while its open flag is set; a
 * choice either swaps strings in place or updates the SDK language and recreates the activity.
 * FlowSheetFocusReturn gives keyboard focus back to the opener after a close, and the fading-edge
 * modifiers draw gradients over the edges of scrollable content.
 */
package me.didit.sdk.ui.components

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.ui.LocalLanguageSwitcher
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.flow.dataItem
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowDimens
import me.didit.sdk.ui.theme.FlowMotion
import me.didit.sdk.ui.theme.FlowType

/**
 * Bottom sheet inside the parent box: a dimmed scrim that dismisses on tap, a rise-in animation,
 * a drag handle, the header, the body and an optional footer.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun BoxScope.FlowSheet(
    title: String,
    onDismiss: () -> Unit,
    maxHeight: Dp = Dp.Unspecified,
    back: FlowSheetBack? = null,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = FlowColors.current
    // rise runs from 1 (hidden) to 0 (shown). At 1 the scrim has alpha 0 and the panel is
    // transparent and shifted down by the full offset; at 0 the scrim reaches alpha 0.36.
    val rise = remember { Animatable(1f) }
    // Keyed on Unit, so the rise plays once when the sheet enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        rise.animateTo(0f, tween(460, easing = FlowMotion.emphasized))
    }
    // The 24dp rise distance is converted to pixels so the layer can scale it. For example, at
    // rise 0.5 on a density of 2 the panel sits 24px below its resting place.
    val offset = with(LocalDensity.current) { 24.dp.toPx() }
    // When a back action exists, system back runs it instead of closing, so back steps within the
    // sheet before dismissing it.
    BackHandler(onBack = back?.onClick ?: onDismiss)
    val sheetFocus = remember { FocusRequester() }
    // Reading the mode here restarts the effect below when the user switches from touch to
    // keyboard, not just on first display.
    val inputMode = LocalInputModeManager.current.inputMode
    // Keyboard-only: move focus into the sheet so keyboard traversal starts in its controls;
    // other input modes leave focus where it is.
    LaunchedEffect(inputMode) {
        if (inputMode == InputMode.Keyboard) sheetFocus.requestFocus()
    }
    // Scrim: tapping it dismisses; labelled for screen readers and ordered after the sheet.
    val closeSheet = stringResource(R.string.didit_common_close)
    // With indication = null, a tap on the scrim shows no ripple; this remembered source only
    // satisfies the clickable overload.
    val scrimInteraction = remember { MutableInteractionSource() }
    // The scrim is declared before the panel, so the panel is drawn above it and takes pointer
    // input first.
    Box(
        modifier = Modifier.matchParentSize()
            .background(Color.Black.copy(alpha = (1f - rise.value) * 0.36f))
            .clickable(
                interactionSource = scrimInteraction,
                indication = null,
                onClickLabel = closeSheet,
                onClick = onDismiss,
            )
            .semantics {
                contentDescription = closeSheet
                // The default traversal index is 0, so 1f puts the close target after the sheet's
                // own content in screen-reader order.
                traversalIndex = 1f
            },
    )
    // The status-bar inset plus 48dp keeps a strip of scrim visible above even the tallest sheet.
    // heightIn with an unspecified maxHeight sets no cap, and focusProperties with exit Cancel
    // keeps keyboard focus from leaving the panel.
    Column(
        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
            .statusBarsPadding()
            .padding(top = 48.dp)
            .heightIn(max = maxHeight)
            .graphicsLayer {
                // Read inside the layer block, so each animation frame updates the transform and
                // alpha without recomposing the column.
                translationY = rise.value * offset
                alpha = 1f - rise.value
            }
            .clip(RoundedCornerShape(topStart = FlowDimens.sheetRadius, topEnd = FlowDimens.sheetRadius))
            .background(colors.surface)
            .focusRequester(sheetFocus)
            .focusProperties { exit = { FocusRequester.Cancel } }
            .focusGroup()
            .pointerInput(Unit) {} // consume taps so they don't reach the pressables behind
            .semantics { paneTitle = title }
            .navigationBarsPadding()
            .imePadding(),
    ) {
        Box(
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp)
                .size(width = 36.dp, height = 5.dp)
                .background(colors.lineStrong, RoundedCornerShape(3.dp)),
        )
        FlowSheetHeader(title, onDismiss, back)
        // weight with fill = false lets the body shrink when maxHeight caps the panel, keeping the
        // handle, header and footer on screen, while short content keeps its natural height.
        Column(modifier = Modifier.weight(1f, fill = false), content = content)
        if (footer != null) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = FlowDimens.sidePadding, top = 12.dp, end = FlowDimens.sidePadding, bottom = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
                content = footer,
            )
        }
    }
}

@Composable
internal fun FlowSheetHeader(title: String, onDismiss: () -> Unit, back: FlowSheetBack? = null) {
    val colors = FlowColors.current
    // When a back button leads the row, the start padding drops to 8dp and the items get 4dp gaps;
    // otherwise the title starts at the usual side padding.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = if (back != null) 8.dp else FlowDimens.sidePadding, top = 10.dp, end = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (back != null) 4.dp else 0.dp),
    ) {
        back?.let { FlowIconButton(R.drawable.didit_ic_flow_chevron_left, it.label, it.onClick, autoMirror = true) }
        // weight(1f) pushes the close button to the end edge. The heading semantics let
        // screen-reader users jump to the title.
        Text(
            text = title,
            color = colors.heading,
            style = FlowType.sheetTitle,
            modifier = Modifier.weight(1f).semantics { heading() },
        )
        FlowIconButton(R.drawable.didit_ic_flow_x, stringResource(R.string.didit_common_close), onDismiss, size = 20.dp)
    }
}

/**
 * Returns focus to [opener] after a sheet closes, but only while the user is navigating by keyboard.
 */
@Composable
internal fun FlowSheetFocusReturn(open: Boolean, opener: FocusRequester) {
    // Holds the manager rather than its value, so the mode is checked when the sheet actually
    // closes.
    val inputMode = LocalInputModeManager.current
    // wasOpen separates a real close from a first composition with open = false; without it, focus
    // would jump to the opener before any sheet was shown.
    var wasOpen by remember { mutableStateOf(false) }
    LaunchedEffect(open) {
        if (open) {
            wasOpen = true
        } else if (wasOpen) {
            wasOpen = false
            if (inputMode.inputMode == InputMode.Keyboard) {
                // requestFocus throws when the requester is not attached to a node, for example if
                // the opener has left the screen; runCatching swallows that.
                runCatching { opener.requestFocus() }
            }
        }
    }
}

/** Fades the bottom [height] of the content into [color] while [visible] is true. */
internal fun Modifier.bottomFadingEdge(color: Color, visible: Boolean, height: Dp = 40.dp): Modifier =
    this.bottomFadingEdge(color = color, height = height, visible = { visible })

/**
 * visible is a lambda read at draw time, so toggling it redraws without recomposing.
 */
internal fun Modifier.bottomFadingEdge(
    color: Color,
    height: Dp = 40.dp,
    visible: () -> Boolean,
): Modifier = this.fadingEdges(color = color, height = height, fadeTop = { false }, fadeBottom = visible)

/**
 * The top fades while content can scroll back and the bottom while it can scroll forward. At
 * scroll position 0 with more content below, only the bottom fades.
 */
internal fun Modifier.scrollFadingEdge(color: Color, state: ScrollState, height: Dp = 40.dp): Modifier =
    this.fadingEdges(
        color = color, height = height,
        fadeTop = { state.canScrollBackward },
        fadeBottom = { state.canScrollForward },
    )

private fun Modifier.fadingEdges(
    color: Color,
    height: Dp,
    fadeTop: () -> Boolean,
    fadeBottom: () -> Boolean,
): Modifier = this.drawWithContent {
    drawContent()
    // The fade is clamped to the content height, so a 40dp fade on a 30dp box covers the whole
    // box. A zero-height box draws nothing.
    val h = minOf(height.toPx(), size.height)
    if (h <= 0f) return@drawWithContent
    if (fadeBottom()) {
        // A gradient from transparent to the solid color at the bottom edge makes content seem to
        // dissolve into a background of that color.
        drawRect(
            brush = Brush.verticalGradient(listOf(color.copy(alpha = 0f), color), startY = size.height - h, endY = size.height),
            topLeft = Offset(0f, size.height - h),
            size = Size(size.width, h),
        )
    }
    // The top fade mirrors the bottom one, solid at y = 0 and clear at h.
    if (fadeTop()) {
        drawRect(
            brush = Brush.verticalGradient(listOf(color, color.copy(alpha = 0f)), startY = 0f, endY = h),
            topLeft = Offset.Zero,
            size = Size(size.width, h),
        )
    }
}

/** Explains how verification data is used: who/uses/retention/training/choices rows, a dismiss
 * button and a link to the full privacy notice, worded per app name and session features. */
@Composable
internal fun BoxScope.DataUseSheet(
    appName: String,
    features: List<FeatureType>,
    whiteLabel: Boolean,
    privacyUrl: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    FlowSheet(
        title = stringResource(R.string.didit_flow_data_title),
        onDismiss = onDismiss,
        footer = {
            FlowButton(stringResource(R.string.didit_flow_got_it), onDismiss)
            FlowButton(
                stringResource(R.string.didit_flow_data_full_notice),
                kind = FlowButtonKind.LINK,
                onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl))) },
            )
        },
    ) {
        // The body scrolls itself, because FlowSheet's content column only shrinks to fit and does
        // not scroll.
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(horizontal = FlowDimens.sidePadding)) {
            // whiteLabel switches the who and choices rows to branded wording and drops the
            // training row.
            FlowRow(
                icon = R.drawable.didit_ic_flow_building,
                title = stringResource(R.string.didit_flow_data_who_title),
                subtitle = stringResource(if (whiteLabel) R.string.didit_flow_data_who_branded else R.string.didit_flow_data_who, appName),
                divider = false,
                bodyStyle = FlowType.sheetText,
            )
            FlowRow(
                icon = R.drawable.didit_ic_flow_doc_id_card,
                title = stringResource(R.string.didit_flow_data_uses_title),
                subtitle = stringResource(R.string.didit_flow_data_uses, dataUseList(features)),
                divider = false,
                bodyStyle = FlowType.sheetText,
            )
            FlowRow(
                icon = R.drawable.didit_ic_flow_clock,
                title = stringResource(R.string.didit_flow_data_long_title),
                subtitle = stringResource(R.string.didit_flow_data_long, appName),
                divider = false,
                bodyStyle = FlowType.sheetText,
            )
            if (!whiteLabel) FlowRow(
                icon = R.drawable.didit_ic_flow_settings,
                title = stringResource(R.string.didit_flow_data_training_title),
                subtitle = stringResource(R.string.didit_flow_data_training, appName),
                divider = false,
                bodyStyle = FlowType.sheetText,
            )
            FlowRow(
                icon = R.drawable.didit_ic_flow_shield_check,
                title = stringResource(R.string.didit_flow_data_choices_title),
                subtitle = stringResource(if (whiteLabel) R.string.didit_flow_data_choices_branded else R.string.didit_flow_data_choices, appName),
                divider = false,
                bodyStyle = FlowType.sheetText,
            )
        }
    }
}

@Composable
internal fun dataUseList(features: List<FeatureType>): String {
    // Features with no data item are dropped, and duplicates are removed before the string lookup.
    // So features A, B and C, where B has none and C shares A's item, give a single entry.
    val items = features.mapNotNull { it.dataItem }.distinct().map { stringResource(it) }
    val separator = stringResource(R.string.didit_flow_data_list_separator)
    // Two or more items are joined with the separator except for the last one, which the pair
    // format attaches. For ["face", "ID", "address"], the format receives "face<sep>ID" and
    // "address".
    val joined = when (items.size) {
        0 -> ""
        1 -> items[0]
        else -> stringResource(R.string.didit_flow_data_list_pair, items.dropLast(1).joinToString(separator), items.last())
    }
    // Capitalises only the first character, using the device locale; an empty list yields an empty
    // string unchanged.
    return joined.replaceFirstChar { it.titlecase(Locale.getDefault()) }
}

@Composable
internal fun FlowLanguageHost(
    chrome: FlowChrome = FlowChrome(),
    content: @Composable BoxScope.() -> Unit,
) {
    LocalConfiguration.current // read so a configuration (locale) change recomposes the host
    // Falls back to the default configuration when the SDK has none set.
    val configuration = DiditSdk.configuration ?: me.didit.sdk.Configuration.DEFAULT
    // A safe cast, so a non-Activity context gives null and the recreate step below is skipped.
    val activity = LocalContext.current as? Activity
    val switcher = LocalLanguageSwitcher.current // in-place string swap, no recreate
    var open by remember { mutableStateOf(false) }
    val languageFocus = remember { FocusRequester() }
    // An explicitly configured language takes priority over the device locale.
    val currentLanguage = configuration.languageLocale ?: SupportedLanguage.fromDeviceLocale()
    FlowSheetFocusReturn(open, languageFocus)
    // Only the first subtag is shown, upper-cased: "pt-BR" becomes "PT". It is null when the
    // selector is disabled.
    CompositionLocalProvider(
        LocalFlowChrome provides chrome.copy(
            languageCode = if (configuration.showLanguageSelector) currentLanguage.code.substringBefore('-').uppercase() else null,
            onLanguage = { open = true },
            languageFocus = languageFocus,
            languageOpen = open,
        ),
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            content()
            // Drawn after content in the same Box, so the sheet overlays the screen and its scrim
            // covers it.
            if (open) {
                LanguageSheet(
                    current = currentLanguage,
                    onSelect = { lang ->
                        if (lang == currentLanguage) {
                            // Choosing the language already in use just closes the sheet.
                            open = false
                        } else if (switcher != null) {
                            // Closing is passed as the switcher's callback, so the sheet stays
                            // open until the switcher invokes it.
                            switcher.switchTo(lang) { open = false }
                        } else {
                            // Without a switcher, the sheet closes, the SDK language is updated
                            // and the activity is recreated, so the UI is rebuilt in the new
                            // language.
                            open = false
                            DiditSdk.updateLanguage(lang)
                            activity?.recreate()
                        }
                    },
                    onDismiss = { open = false },
                )
            }
        }
    }
}

// region Language picker

/** Languages listed right after the current one, before the alphabetical rest. */
private val LANGUAGES_FIRST = listOf(
    SupportedLanguage.ENGLISH, SupportedLanguage.SPANISH, SupportedLanguage.FRENCH,
    SupportedLanguage.GERMAN, SupportedLanguage.PORTUGUESE, SupportedLanguage.ITALIAN,
    SupportedLanguage.ARABIC, SupportedLanguage.DUTCH, SupportedLanguage.POLISH,
    SupportedLanguage.ROMANIAN, SupportedLanguage.TURKISH, SupportedLanguage.JAPANESE,
)

@Composable
internal fun BoxScope.LanguageSheet(
    current: SupportedLanguage,
    onSelect: (SupportedLanguage) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = FlowColors.current
    // The sheet leaves composition when closed, so each opening starts with an empty query.
    var query by remember { mutableStateOf("") }
    // The current language's locale is used for display names, so searches match language names
    // written in the UI language.
    val uiLocale = current.locale()
    // The order is the current language, then LANGUAGES_FIRST without it, then the rest sorted by
    // autonym. For GERMAN that gives German, English, Spanish, French, Portuguese and so on. The
    // list is remembered per current language.
    val all = remember(current) {
        (listOf(current) + LANGUAGES_FIRST.filterNot { it == current }).let { ordered ->
            ordered + (SupportedLanguage.entries.filter { it !in ordered }.sortedBy { it.autonym() })
        }
    }
    // A blank query keeps every language. Otherwise the trimmed query is matched
    // case-insensitively against the autonym, the UI-language name and the code, so "  es "
    // matches code "es".
    val filtered = all.filter { lang ->
        query.isBlank() || listOf(lang.autonym(), lang.displayName(uiLocale), lang.code)
            .any { it.contains(query.trim(), ignoreCase = true) }
    }
    FlowSheet(
        title = stringResource(R.string.didit_flow_language_title),
        onDismiss = onDismiss,
        maxHeight = 640.dp,
        content = {
            Row(
                modifier = Modifier.padding(horizontal = FlowDimens.sidePadding, vertical = 8.dp).fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .border(1.dp, colors.fieldLine, RoundedCornerShape(14.dp))
                    .background(colors.surface, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(painterResource(R.drawable.didit_ic_flow_search), contentDescription = null,
                    modifier = Modifier.size(18.dp), tint = colors.textSubtle)
                // The placeholder text is formatted with the total number of supported languages,
                // not the number currently filtered.
                val searchPlaceholder = stringResource(R.string.didit_flow_language_search, SupportedLanguage.entries.size)
                Box(modifier = Modifier.weight(1f)) {
                    // The placeholder shows only while the field is empty. It is hidden from
                    // semantics because the field carries the same text as its description.
                    if (query.isEmpty()) Text(searchPlaceholder, color = colors.textFaint, style = FlowType.input, modifier = Modifier.clearAndSetSemantics {})
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it },
                        singleLine = true,
                        textStyle = FlowType.input.copy(color = colors.heading),
                        cursorBrush = SolidColor(colors.accent),
                        modifier = Modifier.fillMaxWidth().semantics { contentDescription = searchPlaceholder },
                    )
                }
            }
            LazyColumn(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
                // Keying rows by code keeps each row's identity stable as the filter adds and
                // removes entries.
                items(filtered, key = { it.code }) { language ->
                    LanguageItem(language, current, colors, onSelect, uiLocale)
                }
            }
        },
    )
}

/** The [Locale] for this language's code. */
private fun SupportedLanguage.locale(): Locale =
    Locale.forLanguageTag(code)

/** A language's own name, capitalized (e.g. `English` / `Español` / `日本語`); falls back to its upper-cased code. */
fun SupportedLanguage.autonym(): String {
    val loc = locale()
    // The name is written in the language itself and capitalised by that language's rules, so
    // "español" becomes "Español".
    val name = loc.getDisplayName(loc).replaceFirstChar { it.titlecase(locale()) }
    // When Locale has no name for the code it returns the code itself; that case becomes the
    // upper-cased code, so a code "xx" shows as "XX".
    return name.takeIf { !it.equals(code, ignoreCase = true) } ?: code.uppercase()
}

/** A language's name in [inLocale] (UI localization), for matching search queries. */
fun SupportedLanguage.displayName(inLocale: Locale): String {
    val name = locale().getDisplayName(inLocale)
    // An empty name is returned as is; otherwise the first character is capitalised by the rules
    // of inLocale.
    return if (name.isNotEmpty()) name.replaceFirstChar { it.titlecase(inLocale) } else name
}

// endregion
