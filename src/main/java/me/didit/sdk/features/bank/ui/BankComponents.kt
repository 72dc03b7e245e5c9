/*
 * Provides the Compose building blocks for the bank flow screens: a responsive outer container,
 * two screen layouts (a scrolling column and a vertically centred hero), a shared footer, list
 * rows, tiles, marks, notes, links and the text styles they share. Screens are meant to be called
 * inside a ColumnScope with bounded height, because each layout claims the leftover space with
 * weight(1f) and then draws BankFooter below it. BankFooter either hands the buttons and note to
 * the shared VfFooter or draws its own separator, note, buttons and powered-by line. Colours come
 * from ThemeManager, FlowColors and bankPalette(), and most text goes through boardText so sizes
 * and spacing stay consistent.
 */
package me.didit.sdk.features.bank.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import kotlin.math.max
import kotlin.math.min
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.bank.BankModel
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.VfAction
import me.didit.sdk.ui.components.VfFooter
import me.didit.sdk.ui.components.VfNote
import me.didit.sdk.ui.components.scrollFadingEdge
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.ui.theme.boardFontFamily

private const val NOTE_ICON = "note-icon"

internal val BUTTON_HEIGHT = 47.dp

private val SEARCH_PLACEHOLDER = Color(0xFF9DA1A1)

// On phones (width < 600 dp) screens fill the window; on tablets the flow is a 390×844 phone
// centered in a responsive canvas, scaling the whole screen up as the tablet grows (capped at 3x)
// and letterboxing rather than cropping on narrower windows.
@Composable
fun BankScreenContainer(content: @Composable ColumnScope.() -> Unit) {
    // BoxWithConstraints exposes the window's maxWidth and maxHeight in dp, and the choice between
    // the phone and tablet layouts is made from those values.
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (maxWidth < 600.dp) {
            ScreenContainer(content = content)
        } else {
            // Worked example: in an 800×1200 dp window, scale = min(2.05, 1.42) = 1.42. In a
            // 600×700 dp window, min(1.54, 0.83) = 0.83 is raised to 1, so the phone keeps its
            // base size.
            val scale = min(maxWidth / 390.dp, maxHeight / 844.dp).coerceIn(1f, 3f)
            // With scale clamped to at least 1, the phone can be taller than the window (844 dp in
            // a 700 dp window). Its height is then capped at the window height while the width
            // stays at 390 dp × scale.
            val phoneHeight = minOf(maxHeight, 844.dp * scale)
            // The outer density is read before the provider below replaces it, so the scaled
            // density is derived from the real screen density rather than compounding on itself.
            val baseDensity = LocalDensity.current
            // Fills the space around the scaled phone with the theme background, so the letterbox
            // bars match the screen.
            Box(Modifier.fillMaxSize().background(DiditColors.background), contentAlignment = Alignment.Center) {
                // The corner radius scales with the phone, so at 1.42× the corners become about 40
                // dp.
                Box(
                    Modifier
                        .size(width = 390.dp * scale, height = phoneHeight)
                        .clip(RoundedCornerShape(28.dp * scale)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Scale every dp and sp so the flow renders proportionally larger and the text
                    // uniformly bigger.
                    CompositionLocalProvider(
                        LocalDensity provides Density(baseDensity.density * scale, baseDensity.fontScale),
                    ) {
                        // fontScale is passed through unchanged, yet sp text still grows, because
                        // sp converts to pixels through density × fontScale.
                        ScreenContainer(content = content)
                    }
                }
            }
        }
    }
}

// Side padding used for consent-style screens.
private val SIDE_PADDING = 20.dp

// Side padding used for screens that are not in consent style.
private val CONSENT_SIDE_PADDING = 17.dp

// Height reserved for the header; subtracted from 64dp to get the top padding of non-consent screens.
private val HEADER_HEIGHT = 36.dp

// Top padding for consent-style screens.
private val TITLE_TOP = 16.dp

/**
 * Bank screen laid out as a weighted column: optional header, title, optional subtitle, caller-supplied
 * body ([blocks]) and footer (optional [footer] slot followed by the note and buttons).
 *
 * @param title Bold title.
 * @param subtitle Optional description line shown under the title.
 * @param scrollable When false, skips the outer `verticalScroll`.
 * @param footerInColumn When true, the footer is placed inside the scrolling column; otherwise it is
 * placed after the column in the enclosing scope.
 */
@Composable
fun ColumnScope.BankColumnScreen(
    title: String,
    subtitle: String?,
    note: BankNote?,
    buttons: List<BankButton>,
    scrollable: Boolean = true,
    header: (@Composable () -> Unit)? = null,
    isConsent: Boolean = true,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    footerInColumn: Boolean = false,
    blocks: @Composable ColumnScope.() -> Unit = {},
) {
    // Despite their names, consent screens use SIDE_PADDING (20 dp) and the other screens use
    // CONSENT_SIDE_PADDING (17 dp).
    val horizontalPadding = if (isConsent) SIDE_PADDING else CONSENT_SIDE_PADDING
    // Created here so that the fading edge and verticalScroll share one state; the fade can then
    // follow the actual scroll position.
    val scrollState = rememberScrollState()
    // weight(1f) makes this column take the height left over after the footer outside it. This is
    // why the function needs a ColumnScope receiver.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .then(
                when (scrollable) {
                    // The fading-edge modifier comes before verticalScroll, so it applies to the
                    // visible viewport rather than to the scrolled content.
                    true ->
                        Modifier
                            .scrollFadingEdge(color = ThemeManager.background, state = scrollState)
                            .verticalScroll(state = scrollState)

                    // Without scrolling, content taller than the weighted area is not scrollable.
                    // Callers that pass false are expected to keep the content short or to scroll
                    // it themselves.
                    false -> Modifier
                }
            )
            .padding(
                start = horizontalPadding,
                top = if (isConsent) TITLE_TOP else 64.dp - HEADER_HEIGHT,
                end = horizontalPadding,
                bottom = 16.dp,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Optional header above the title.
        if (header != null) {
            // The 24 dp spacer is added only when a header exists, so screens without one start
            // the title directly at the top padding.
            header()
            Spacer(modifier = Modifier.height(24.dp))
        }
        // For non-consent screens, the style works out to 21.25 sp type, 23.4 sp line height and
        // -1.2 sp tracking (17×1.25, 18×1.3, -0.8×1.5).
        BankTitle(
            text = title,
            style = when (isConsent) {
                true -> titleStyle().copy(lineBreak = LineBreak.Heading)
                false -> boardText(
                    size = 17.sp * 1.25f,
                    lineHeight = 18.sp * 1.3f,
                    letterSpacing = (-0.8).sp * 1.5f,
                    weight = FontWeight.SemiBold
                )
            }
        )
        // A null subtitle adds nothing, including its top padding, so the blocks follow the title
        // directly.
        subtitle?.let { text ->
            Text(
                text = text,
                modifier = Modifier.padding(
                    start = 0.dp,
                    top = when (isConsent) {
                        true -> 8.dp
                        false -> 6.4.dp
                    },
                    end = 0.dp,
                    bottom = 0.dp
                ),
                color = when (isConsent) {
                    true -> FlowColors.current.textSubtle
                    false -> ThemeManager.secondary
                },
                style = when (isConsent) {
                    true -> descriptionStyle()
                    false -> boardText(
                        size = 17.sp,
                        lineHeight = 25.5.sp,
                        letterSpacing = (-0.425).sp
                    )
                }
            )
        }
        // Caller content is laid out here, after the title and subtitle and inside the same
        // padded, possibly scrolling column.
        blocks()
        // In this branch the footer scrolls with the content instead of staying pinned to the
        // bottom.
        if (footerInColumn) {
            footer?.invoke(this)
            BankFooter(
                note = note,
                buttons = buttons,
                useVfFooter = isConsent
            )
        }
    }
    // The footer is emitted in the caller's ColumnScope after the weighted column, so it stays
    // fixed below the scrolling area. It only ever appears in one of the two places.
    if (!footerInColumn) {
        footer?.invoke(this)
        BankFooter(
            note = note,
            buttons = buttons,
            useVfFooter = isConsent
        )
    }
}

/**
 * Centered body + footer screen. The [mark] is the centered hero element;
 * if [caption] is non-null an identity line is drawn above the [title].
 *
 * The middle is vertically centered: content sits at its natural height and
 * overflows into a scroll rather than being cropped.
 */
@Composable
fun ColumnScope.BankCenterScreen(
    title: String,
    description: String,
    note: BankNote?,
    buttons: List<BankButton>,
    caption: String? = null,
    pill: String? = null,
    pillOutlined: Boolean = false,
    top: Dp = 16.dp,
    bottom: Dp = 40.dp,
    titleTop: Dp = 24.dp,
    balanced: Boolean = false,
    mark: @Composable () -> Unit,
) {
    // BoxWithConstraints supplies maxHeight, the height of the weighted area, which the inner
    // column uses as its minimum height.
    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
        val scroll = rememberScrollState()
        // verticalScroll comes before heightIn(min = maxHeight), so the scroll content is at least
        // as tall as the viewport. Arrangement.Center can then centre short content, while taller
        // content simply scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scroll)
                .heightIn(min = maxHeight)
                .padding(start = SIDE_PADDING, top = top, end = SIDE_PADDING, bottom = bottom),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The hero mark comes first and every later element adds its own top padding, so
            // removing an element does not leave a gap behind.
            mark()
            caption?.let {
                Text(
                    it,
                    style = boardText(14.sp, 20.sp, (-0.3).sp, FontWeight.Medium),
                    color = ThemeManager.primary,
                    modifier = Modifier.padding(top = 14.dp),
                )
            }
            // titleTop separates the title from the mark, or from the caption when one is present.
            BankTitle(title, modifier = Modifier.padding(top = titleTop), align = TextAlign.Center)
            // When balanced is true, the heading line-break strategy spreads the description more
            // evenly across its lines.
            Text(
                description,
                style = if (balanced) descriptionStyle().copy(lineBreak = LineBreak.Heading) else descriptionStyle(),
                color = FlowColors.current.textSubtle,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp),
            )
            // The pill appears only for a non-null text. pillOutlined chooses between the bordered
            // and the filled variant.
            pill?.let {
                if (pillOutlined) {
                    // Modifier order matters here: the outer padding, then widerBy, then a minimum
                    // height, then a 1 dp border at 10% alpha, then inner padding. The border
                    // therefore wraps the padded text, not the 16 dp gap above it.
                    Text(
                        it,
                        style = boardText(12.75.sp, 18.sp, 0.sp, FontWeight.Medium),
                        color = ThemeManager.surface1,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .padding(top = 16.dp, bottom = 0.dp)
                            .widerBy(18.dp)
                            .heightIn(min = 30.dp)
                            .border(1.dp, ThemeManager.pillText.copy(alpha = 0.10f), CircleShape)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                } else {
                    // The filled variant paints surface2 behind the padded text inside a circle
                    // shape. It uses the small text style instead of the outlined pill's 12.75 sp
                    // style.
                    Text(
                        it,
                        style = smallStyle(FontWeight.Medium, (-0.2).sp),
                        color = ThemeManager.surface1,
                        modifier = Modifier
                            .padding(top = 16.dp, bottom = 0.dp)
                            .heightIn(min = 28.dp)
                            .background(ThemeManager.surface2, CircleShape)
                            .padding(horizontal = 12.dp, vertical = 5.5.dp),
                    )
                }
            }
        }
    }
    // Uses the default VfFooter path, so centre screens always use the shared footer.
    BankFooter(note, buttons)
}

// ── Measures the content with a maxWidth larger by [extra] (when the width is
//    bounded), then clamps the layout to the original maxWidth and centers it.
private fun Modifier.widerBy(extra: Dp): Modifier = layout { measurable, constraints ->
    val expandedMaxWidth = constraints.maxWidth + extra.roundToPx()
    // When the width is unbounded, the constraints are passed through unchanged, because maxWidth
    // is then infinite and there is nothing to widen.
    val childConstraints = if (constraints.hasBoundedWidth) {
        constraints.copy(maxWidth = expandedMaxWidth)
    } else constraints
    // Example: with maxWidth 300 px and extra 18 dp at density 2 (36 px), the child may measure up
    // to 336 px wide.
    val placeable = measurable.measure(childConstraints)
    // If the child measured 320 px, the layout reports 300 px. A child narrower than maxWidth
    // keeps its own width.
    val layoutWidth = placeable.width.coerceAtMost(constraints.maxWidth)
    layout(layoutWidth, placeable.height) {
        // For the 320 px child inside 300 px, offsetX is -10, so the child overflows by 10 px on
        // each side and stays centred. A child that fits gets an offset of 0.
        val offsetX = (layoutWidth - placeable.width) / 2
        placeable.place(offsetX, 0)
    }
}

/**
 * Renders a title marked as a heading for accessibility, and trims the extra space above the first
 * line and below the last line that the line height adds.
 */
@Composable
private fun BankTitle(
    text: String,
    modifier: Modifier = Modifier,
    align: TextAlign? = null,
    style: TextStyle = titleStyle().copy(lineBreak = LineBreak.Heading),
) {
    // The title colour is always ThemeManager.primary; callers change only the style, the
    // alignment and the outer modifier.
    Text(
        text = text,
        modifier = modifier
            .semantics { heading() }
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)

                // Check if the composable has a first and last baseline
                val hasBaselines = placeable[FirstBaseline] != AlignmentLine.Unspecified &&
                        placeable[LastBaseline] != AlignmentLine.Unspecified

                // Despite its name, this value is the total trim. Half is taken from the top and
                // half from the bottom.
                val topPadding: Int
                // Example: with a height of 100 px, baselines at 30 and 80 (a 50 px span) and a
                // line height of 34 px, the trim is 100 - 50 - 34 = 16 px. The height becomes 84
                // px and the text is shifted up 8 px.
                if (hasBaselines) {
                    // Height beyond the baseline span plus one line height; trimmed evenly from top and bottom
                    topPadding = max(
                        placeable.height - (placeable[LastBaseline] - placeable[FirstBaseline]) -
                                style.lineHeight.roundToPx(),
                        0
                    )
                } else {
                    // Without baselines, nothing is trimmed and the text is placed as measured.
                    topPadding = 0
                }

                // Set the size of the layout and place the composable
                layout(placeable.width, placeable.height - topPadding) {
                    // The negative offset moves the text up by half the trim, and the reduced
                    // layout height cuts the other half off the bottom.
                    placeable.place(0, -topPadding / 2)
                }
            },
        color = ThemeManager.primary,
        textAlign = align,
        style = style,
    )
}

//region ─── Loading ─────────────────────────────────────────────────────────────
@Composable
fun ColumnScope.BankLoadingScreen() {
    // Offset the spinner upward by keeping bottom space equal to the header height
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(bottom = HEADER_HEIGHT),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner uses the primary button colour so it matches the theme's accent.
        CircularProgressIndicator(
            modifier    = Modifier.size(48.dp),
            color       = ThemeManager.button1,
            strokeWidth = 3.dp,
        )
    }

    // Preserve footer height by rendering it with no note and no buttons
    BankFooter(note = null, buttons = emptyList())
}
//endregion

// Footer of the bank screen: either the shared VfFooter, or a custom layout with
// the optional note (inline icon), the action buttons and the powered-by line.
@Composable
private fun BankFooter(
    note: BankNote?,
    buttons: List<BankButton>,
    useVfFooter: Boolean = true,
) {
    // While one button is loading, all others are disabled.
    val busy = buttons.any { it.loading }
    // This early-return branch delegates everything to VfFooter. The separator, the custom note
    // and the PoweredByView below are drawn only when useVfFooter is false.
    if (useVfFooter) {
        // Each action stays enabled only if its own flag allows it and either nothing is loading
        // or this action is the one loading. For example, with two buttons where the second is
        // loading, the first is disabled and the second stays enabled while it shows its loading
        // state.
        val actions = buttons.map {
            VfAction(
                it.text,
                if (it.primary) FlowButtonKind.PRIMARY else FlowButtonKind.QUIET,
                it.enabled && (!busy || it.loading),
                it.loading,
                onClick = it.onClick,
            ).apply { expandForText = true }
        }
        // A null note gives VfFooter a null content slot; otherwise it gets a slot lambda that
        // draws VfNote with the note's text and icon.
        val privacy: (@Composable ColumnScope.() -> Unit)? = note?.let { item ->
            {
                VfNote(item.text, icon = item.icon)
            }
        }
        VfFooter(actions = actions, content = privacy)
        return
    }
    // Creates one text measurer and hands it to every button row, instead of creating one per
    // button.
    val titleTypography = rememberTextMeasurer()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 1 dp hairline in the palette's separator colour marks the top edge of the custom
        // footer.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(bankPalette().separator),
        )
        // The icon is inserted as inline text content, so it wraps and centres together with the
        // note text and is not a separate view.
        if (note != null) {
            // The key given to appendInlineContent must equal the key in the map below. If they
            // differ, the placeholder stays empty and no icon is drawn.
            val disclaimer = buildAnnotatedString {
                appendInlineContent("note-icon")
                append(note.text)
            }
            // The placeholder is 21 sp wide but the icon is only 14 dp and aligned to the start,
            // which leaves a gap between the icon and the first word.
            val allowance =
                mapOf(
                    "note-icon" to
                        InlineTextContent(
                            Placeholder(21.sp, 14.sp, PlaceholderVerticalAlign.TextCenter),
                        ) {
                            // Box fills the placeholder so the icon can be aligned to its start
                            // edge and vertically centred.
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                                Icon(
                                    painter = painterResource(note.icon),
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = ThemeManager.surface1,
                                )
                            }
                        },
                )
            // Centres the note and uses heading line breaks to balance its lines. The padding
            // matches the button column so both share the same edges.
            Text(
                text = disclaimer,
                modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = CONSENT_SIDE_PADDING, top = 9.dp, end = CONSENT_SIDE_PADDING),
                color = ThemeManager.surface1,
                textAlign = TextAlign.Center,
                style = noteStyle().copy(lineBreak = LineBreak.Heading),
                inlineContent = allowance,
            )
        }
        // With no buttons, the button column and its top spacing are skipped, and the footer
        // shrinks to the separator, the note and the powered-by line.
        if (buttons.isNotEmpty()) {
            // The gap above the buttons is 12 dp after a note and 26 dp directly below the
            // separator.
            Column(
                modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = CONSENT_SIDE_PADDING,
                        top = if (note != null) 12.dp else 26.dp,
                        end = CONSENT_SIDE_PADDING,
                    ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each button is wrapped in BoxWithConstraints so BankFooterContent is composed
                // inside its constraints. Every button receives the shared busy flag.
                buttons.forEach { item ->
                    BoxWithConstraints(Modifier.fillMaxWidth()) {
                        BankFooterContent(
                            button = item,
                            busy = busy,
                            textMeasurer = titleTypography,
                        )
                    }
                }
            }
        }
        // The 4 dp spacer above and the 9 dp spacer below frame the powered-by line at the bottom
        // of the footer.
        Spacer(Modifier.height(4.dp))
        PoweredByView(
            style = boardText(size = 12.sp, lineHeight = 18.sp, letterSpacing = 0.sp),
        )
        Spacer(Modifier.height(9.dp))
    }
}

// Section label: an uppercase title in a row with an optional clickable action text.
@Composable
fun BankSectionLabel(
    text: String,
    topPadding: Dp = 25.dp,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
    horizontalPadding: Dp = 0.dp,
) {
    // Horizontal padding is applied to both ends, so with the default of 0 the row uses the full
    // width of its parent.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = horizontalPadding, top = topPadding, end = horizontalPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Uppercasing uses the SDK locale rather than the device default, so locale-specific case
        // rules follow the locale the SDK is configured with. The weighted label pushes the action
        // text to the end of the row.
        Text(
            text = text.uppercase(DiditSdk.sdkLocale),
            modifier = Modifier.weight(1f),
            color = ThemeManager.surface1,
            style = boardText(size = 12.sp, lineHeight = 18.sp, letterSpacing = (-0.6).sp, weight = FontWeight.Medium),
        )
        // The action is drawn only when both the text and the callback are given; either one alone
        // shows nothing.
        if (actionText != null && onAction != null) {
            Text(
                actionText,
                modifier = Modifier.clickable(role = Role.Button, onClick = onAction),
                color = bankPalette().ink,
                style = boardText(size = 12.75.sp, lineHeight = 18.sp, letterSpacing = (-0.2).sp, weight = FontWeight.Medium),
            )
        }
    }
}

// One bank list row: leading content, title with optional flag and subtitle, then trailing items.
@Composable
fun BankRow(
    title: String,
    leading: @Composable () -> Unit,
    subtitle: String? = null,
    flagCode: String? = null,
    trailingText: String? = null,
    showTick: Boolean = false,
    showChevron: Boolean = false,
    bordered: Boolean = false,
    radio: Boolean = false,
    enabled: Boolean = true,
    paddingTop: Dp = 8.dp,
    compact: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // The same shape is used for clipping, background and border, so all three share matching
    // corners.
    val shape = RoundedCornerShape(rowRadius())
    // Order: the top padding sits outside the clip so the gap above stays transparent. The clip
    // comes before the background and the click handling so both are rounded. Alpha dims
    // everything drawn inside, and the inner padding comes last.
    val rowModifier = modifier
        .padding(top = paddingTop)
        .fillMaxWidth()
        .heightIn(min = (if (compact) 52 else 48).dp)
        .clip(shape)
        .background(ThemeManager.surface2)
        .then(
            if (bordered) {
                // The border is drawn over the clipped background in the primary button colour. It
                // also counts as the selected state in radio mode.
                Modifier.border(1.5.dp, ThemeManager.button1, shape)
            } else {
                Modifier
            },
        )
        .then(
            when {
                // In radio mode the row is exposed as a radio button, selected when it is bordered
                // or shows a tick.
                onClick != null && enabled && radio -> Modifier.selectable(
                    selected = bordered || showTick,
                    role = Role.RadioButton,
                    onClick = onClick,
                )
                // A plain clickable is used when radio is false. A disabled row, or one without a
                // callback, falls through to merged semantics without any click handling.
                onClick != null && enabled -> Modifier.clickable(
                    role = Role.Button,
                    onClick = onClick,
                )
                else -> Modifier.semantics(mergeDescendants = true) { }
            },
        )
        .alpha(if (enabled) 1f else 0.6f)
        .padding(horizontal = 16.dp, vertical = if (compact) 9.dp else 12.dp)
    // The 12 dp spacing applies between every child that is present: leading, text column,
    // trailing text, trailing slot, tick and chevron.
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The leading content is composed without a size constraint, so the caller decides its
        // size, for example BankRowIcon or BankMark.
        leading()
        // The weighted text column takes the remaining width and pushes every trailing item to the
        // end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The title is not limited to one line and may wrap.
            Text(text = title, style = rowTitleStyle(), color = ThemeManager.pillText)
            // The flag is drawn only inside the subtitle row, so a flagCode without a subtitle
            // shows no flag.
            if (subtitle != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // The flag's semantics are cleared so screen readers read only the subtitle
                    // text.
                    if (flagCode != null) {
                        RemoteFlagView(
                            flagCode,
                            13.dp,
                            modifier = Modifier.clearAndSetSemantics {},
                        )
                    }
                    // The subtitle may wrap.
                    Text(
                        text = subtitle,
                        style = smallStyle(FontWeight.Normal, (-0.3).sp),
                        color = ThemeManager.surface1,
                    )
                }
            }
        }
        // The trailing text is limited to one line.
        if (trailingText != null) {
            Text(
                text = trailingText,
                style = smallStyle(FontWeight.Medium, (-0.2).sp),
                color = ThemeManager.surface1,
                maxLines = 1,
            )
        }
        // Drawn after the trailing text and before the tick and chevron.
        trailing?.invoke()
        // The tick is drawn with its own colours (Color.Unspecified) instead of a theme tint.
        if (showTick) {
            Icon(
                painter = painterResource(R.drawable.didit_ic_bank_tick_circle),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.Unspecified,
            )
        }
        // The chevron uses the same secondary tint as the subtitle and trailing text.
        if (showChevron) {
            Icon(
                painter = painterResource(R.drawable.didit_ic_bank_chevron_right),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = ThemeManager.surface1,
            )
        }
    }
}

/**
 * Draws a 21 dp decorative icon, tinted with the row title colour, for use as BankRow's leading
 * content.
 */
@Composable
fun BankRowIcon(iconRes: Int) {
    // contentDescription is null because the row's title already describes the row.
    Icon(
        painter = painterResource(iconRes),
        contentDescription = null,
        modifier = Modifier.size(21.dp),
        tint = ThemeManager.pillText,
    )
}

/**
 * Shows a bank logo from logoUrl, falling back to a tile with initials or a landmark icon.
 */
@Composable
fun BankMark(name: String, logoUrl: String?, size: Dp = 26.dp) {
    // The corner radius is 30% of the size: 7.8 dp at the default 26 dp, and 14.4 dp at 48 dp.
    val shape = RoundedCornerShape(size * 0.30f)
    // Initials tile, shown when there is no logo URL and while the logo loads or fails.
    val initialsFallback: @Composable () -> Unit = {
        val initials = BankModel.initials(name)
        val tokens = FlowColors.current
        Box(
            modifier = Modifier
                .size(size)
                .background(tokens.surface3, shape)
                .clearAndSetSemantics {},
            contentAlignment = Alignment.Center,
        ) {
            // If BankModel.initials yields an empty string, a generic landmark icon at 58% of the
            // tile size is drawn instead of text.
            if (initials.isEmpty()) {
                Icon(
                    painter = painterResource(R.drawable.didit_ic_vf_landmark),
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.58f),
                    tint = tokens.heading,
                )
            } else {
                // Example: a 48 dp mark always uses 15 sp. At 26 dp or smaller, three or more
                // initials drop to 8.5 sp and two or fewer use 11 sp.
                val fontSize = when {
                    size > 26.dp -> 15.sp
                    initials.length > 2 -> 8.5.sp
                    else -> 11.sp
                }
                // The line height follows the same size threshold: 18 sp above 26 dp and 13 sp
                // otherwise.
                Text(
                    initials,
                    color = tokens.heading,
                    maxLines = 1,
                    style = boardText(fontSize, if (size > 26.dp) 18.sp else 13.sp, FlowType.tracking((-0.2).sp), FontWeight.Bold),
                )
            }
        }
    }
    // Copying the property to a local value lets the null check smart-cast it to String for the
    // image model.
    val url = logoUrl
    // A null logo URL skips the image request entirely and draws the fallback directly.
    if (url == null) {
        initialsFallback()
    } else {
        // Because the same fallback is used for the loading and error slots, the tile looks
        // identical until a logo actually arrives, and again if the request fails.
        SubcomposeAsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .clip(shape),
            loading = { initialsFallback() },
            error = { initialsFallback() },
            contentScale = ContentScale.Fit,
        )
    }
}

/** The bank mark wrapped in the halo treatment of [BrandHaloMark]. */
@Composable
fun BankHaloMark(name: String, logoUrl: String?, spinning: Boolean) {
    // Passes the spinning flag through and sets the mark to 48 dp, which fits inside the 80 dp
    // halo circle.
    BrandHaloMark(spinning = spinning) {
        BankMark(name = name, logoUrl = logoUrl, size = 48.dp)
    }
}

/**
 * A brand mark with a halo treatment: a soft circle behind it plus a faint ring
 * and a spinning solid arc drawn while [spinning]. The mark itself sits centred
 * on top.
 */
@Composable
fun BrandHaloMark(spinning: Boolean, mark: @Composable () -> Unit) {
    // The palette is read once per composition and used for both the halo fill and the track ring.
    val palette = bankPalette()
    // Halo accent follows the theme's primary-button colour.
    val accent = ThemeManager.button1
    // The transition is created whether or not the halo is spinning.
    val infinite = rememberInfiniteTransition(label = "bankHalo")
    // The angle goes from 0 to 360 degrees linearly over 1100 ms and repeats, so the arc turns at
    // a constant speed.
    val angle by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing)),
        label = "bankHaloAngle",
    )
    // The outer box is 88 dp, which leaves room for the ring around the 80 dp circle.
    Box(Modifier.size(88.dp), contentAlignment = Alignment.Center) {
        // The soft circle is 8 dp smaller than the canvas, so the ring drawn around it sits in a 4
        // dp margin on each side.
        Box(Modifier.size(80.dp).background(palette.tint10, CircleShape))
        // The ring and arc are drawn only while spinning. Otherwise only the circle and the mark
        // are shown.
        if (spinning) {
            Canvas(Modifier.size(88.dp)) {
                // Converts dp to pixels inside the DrawScope, so the stroke scales with the
                // density provided by BankScreenContainer.
                val stroke = 3.dp.toPx()
                // Example: a 3 dp stroke gives an inset of 1.5 + 0.5 = 2 dp. The stroke's centre
                // line is then 2 dp inside the canvas, and its outer edge is 0.5 dp from the edge.
                val inset = stroke / 2 + 0.5.dp.toPx()
                // Shrinking the arc box by the inset on both sides keeps the whole stroke inside
                // the canvas.
                val arcSize = Size(size.width - inset * 2, size.height - inset * 2)
                // The track and the arc share this origin and size, so the arc runs exactly along
                // the track.
                val topLeft = Offset(inset, inset)
                // Faint track ring — draw without the rotation.
                drawArc(
                    color = palette.tint14,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(stroke),
                )
                // Spinning solid arc — rotate around the circle's centre via a
                // temporary canvas transform.
                withTransform({ rotate(degrees = angle, pivot = center) }) {
                    // The 90 degree arc starts at -90 degrees (twelve o'clock) before rotation, so
                    // at angle 0 it covers the top-right quarter.
                    drawArc(
                        color = accent,
                        startAngle = -90f,
                        sweepAngle = 90f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(stroke, cap = StrokeCap.Round),
                    )
                }
            }
        }
        // The mark is drawn last so it sits above the circle, the ring and the arc.
        mark()
    }
}

// Lays out bank tiles in rows of two and reports the flat index of the chosen tile.
@Composable
fun BankTileGrid(names: List<Pair<String, String>>, onSelect: (Int) -> Unit) {
    // Rows are 8 dp apart, which matches the 8 dp gap between the two tiles in each row.
    Column(
        modifier = Modifier.padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Example: five names give the rows [0, 1], [2, 3] and [4]. The last tile is at rowIndex 2
        // and colIndex 0, so its index is 4, the same as its position in names.
        names.chunked(2).forEachIndexed { rowIndex, rowNames ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Only the first element of each pair is displayed.
                rowNames.forEachIndexed { colIndex, (name, abbr) ->
                    val index = rowIndex * 2 + colIndex
                    // Each tile takes weight(1f), so two tiles split the row evenly.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 56.dp)
                            .clip(RoundedCornerShape(rowRadius()))
                            .background(ThemeManager.surface2)
                            .clickable(role = Role.Button) { onSelect(index) }
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The logo URL is always null here, so the tiles show the initials or
                        // landmark fallback.
                        BankMark(name, null)
                        // Long names are cut to one line with an ellipsis so every tile keeps the
                        // same layout.
                        Text(
                            text = name,
                            color = ThemeManager.pillText,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = rowTitleStyle(),
                        )
                    }
                }
                // Keeps a lone last tile at half width.
                if (rowNames.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Note line with a leading icon. The optional [link] is appended after the
 * text as a clickable, semi-bold span.
 */
@Composable
fun BankTextNote(
    text: String,
    topPadding: Dp = 14.dp,
    iconRes: Int = R.drawable.didit_ic_bank_info,
    onClick: (() -> Unit)? = null,
    link: Pair<String, () -> Unit>? = null,
    horizontalPadding: Dp = 4.dp,
) {
    // remember is keyed on the callback, so the listener is rebuilt only when a different lambda
    // is passed.
    val linkListener = link?.let { (_, linkClick) ->
        remember(linkClick) { LinkInteractionListener { linkClick() } }
    }
    // Top padding sits outside the click area, while the horizontal padding lies inside it.
    Row(
        modifier = Modifier
            .padding(top = topPadding)
            .fillMaxWidth()
            .let { if (onClick != null) it.clickable(role = Role.Button, onClick = onClick) else it }
            .padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The 2.75 dp top padding moves the 14 dp icon down to sit beside the first line of the
        // top-aligned text.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 2.75.dp)
                .size(14.dp),
            tint = ThemeManager.surface1
        )
        // The annotated string is the plain text, then a space and the clickable link text when a
        // link is given.
        Text(
            text = buildAnnotatedString {
                // The plain text is appended without a link annotation.
                append(text)
                // linkListener is non-null whenever link is, so this check only guards the smart
                // cast.
                if (link != null && linkListener != null) {
                    // The space separates the text from the link; it is not part of the clickable
                    // span.
                    append(" ")
                    // The link's visible text also serves as the annotation tag. Only the linked
                    // span gets the accent colour and semi-bold weight.
                    withLink(
                        LinkAnnotation.Clickable(
                            tag = link.first,
                            styles = TextLinkStyles(
                                style = SpanStyle(
                                    color = ThemeManager.accentText,
                                    fontWeight = FontWeight.SemiBold
                                )
                            ),
                            linkInteractionListener = linkListener
                        )
                    ) { append(link.first) }
                }
            },
            color = ThemeManager.surface1,
            style = noteStyle()
        )
    }
}

/**
 * Standalone centered text link button.
 */
@Composable
fun BankLink(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The minimum height of 36 dp gives the link a tap target taller than its text. The 14 dp top
    // padding sits outside the click area.
    Box(
        modifier = Modifier
            .padding(top = 14.dp)
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // When disabled, the link keeps the same colour and style and only stops responding to
        // taps.
        Text(
            text = text,
            color = bankPalette().ink,
            textAlign = TextAlign.Center,
            style = rowTitleStyle()
        )
    }
}

/** Centered loading spinner shown inside bank lists. */
@Composable
internal fun BankListSpinner() {
    // Centres a smaller spinner inside a list, with 24 dp of space above and below it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // 28 dp with a 2.5 dp stroke, a scaled-down version of the 48 dp loading-screen spinner.
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = ThemeManager.button1,
            strokeWidth = 2.5.dp,
        )
    }
}

/**
 * Row radius scales the theme's button radius by 18/16; a 16 dp button radius gives 18 dp rows.
 */
@Composable
private fun rowRadius(): androidx.compose.ui.unit.Dp = ThemeManager.radiusButton * (18f / 16f)

/** Body text style; uses the board font when the typography body has the default family. */
internal fun boardText(
    size: TextUnit,
    lineHeight: TextUnit,
    letterSpacing: TextUnit,
    weight: FontWeight = FontWeight.Normal,
): TextStyle = DiditTypography.body.copy(
    fontSize = size,
    fontWeight = weight,
    fontFamily = DiditTypography.body.fontFamily.takeUnless { it == FontFamily.Default } ?: boardFontFamily,
    letterSpacing = FlowType.tracking(letterSpacing),
    lineHeight = lineHeight,
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

/**
 * Takes the title style from the shared flow typography.
 */
private fun titleStyle(): TextStyle = FlowType.title

/**
 * Takes the lede style from the shared flow typography.
 */
private fun descriptionStyle(): TextStyle = FlowType.lede

/**
 * Row titles use 14.875 sp type with a 21.25 sp line height and medium weight.
 */
private fun rowTitleStyle(): TextStyle = boardText(
    size = 14.875.sp,
    lineHeight = 21.25.sp,
    letterSpacing = (-0.5).sp,
    weight = FontWeight.Medium,
)

/**
 * Note text uses 13 sp type, a 19.5 sp line height, medium weight and -0.5 sp tracking.
 */
private fun noteStyle(): TextStyle = boardText(13.sp, 19.5.sp, (-0.5).sp, FontWeight.Medium)

/**
 * Small text uses 12.75 sp type with a 17 sp line height; the caller chooses the weight and
 * tracking.
 */
private fun smallStyle(weight: FontWeight, letterSpacing: TextUnit = 0.sp): TextStyle =
    boardText(12.75.sp, 17.sp, letterSpacing, weight)

/**
 * Builds a new BankPalette on each call from the primary button colour and whether the background
 * luminance is below 0.5, meaning the darker half of the range.
 */
@Composable
fun bankPalette(): BankPalette {
    return BankPalette(
        ThemeManager.button1,
        ThemeManager.background.luminance() < 0.5f,
    )
}
