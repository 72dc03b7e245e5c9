/*
 * Compose building blocks for verification screens: a page skeleton, a stand-alone footer,
 * headings and text, icon tiles, bordered lists and rows, chips, notes, step numbers and status
 * marks. Two composition locals carry layout flags. VfScreen publishes its centered flag, which
 * VfHead and VfSmall read to pick alignment. VfList publishes its plain flag, which VfRow reads to
 * pick padding and minimum height. Buttons go through VfButton to FlowButton, and colours and type
 * come from FlowColors.current and FlowType at composition time.
 */
package me.didit.sdk.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowDimens
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/** Whether the enclosing [VfScreen] lays its body out centered. */
val LocalVfCentered = staticCompositionLocalOf { false }

/** Whether the enclosing [VfList] is plain (no plate, no dividers). */
private val LocalVfPlainList = staticCompositionLocalOf { true }

/** Page skeleton: header, scrolling body, and a footer with the actions. */
@Composable
fun VfScreen(
    header: @Composable () -> Unit,
    actions: List<VfAction>,
    modifier: Modifier = Modifier,
    center: Boolean = false,
    footerTop: (@Composable ColumnScope.() -> Unit)? = null,
    state: ScrollState = rememberScrollState(),
    body: @Composable ColumnScope.() -> Unit,
) {
    // The same center flag sets the scaffold's horizontal alignment, is passed to the scaffold
    // itself, and is provided to the body below.
    val hAlign = if (center) Alignment.CenterHorizontally else Alignment.Start
    // Only the body sits inside the LocalVfCentered provider, so the footer reads whatever value
    // encloses VfScreen, which is false by default. The footer draws footerTop first, then one
    // VfButton per action in list order. An empty actions list leaves just footerTop, or nothing.
    FlowScaffold(
        modifier = modifier.imePadding(),
        header = header,
        center = center,
        scrollState = state,
        body = { CompositionLocalProvider(LocalVfCentered provides center) { body() } },
        footer = {
            footerTop?.invoke(this)
            actions.forEach { VfButton(it) }
        },
        horizontalAlignment = hAlign,
    )
}

/**
 * Stand-alone footer: [content] first, then the [actions], then the powered-by line.
 */
@Composable
fun VfFooter(
    actions: List<VfAction>,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // The 10dp spacing separates the optional content, each button and the powered-by line. The
    // side padding matches FlowDimens.sidePadding.
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(start = FlowDimens.sidePadding, end = FlowDimens.sidePadding, top = 12.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null content adds nothing, so the column starts straight with the buttons.
        content?.invoke(this)
        actions.forEach { VfButton(it) }
        // The powered-by line is drawn last in every case, even when actions is empty and content
        // is null.
        PoweredByView()
    }
}

/** One DSL button; applies the action's test tag when it has one. */
@Composable
fun VfButton(action: VfAction, modifier: Modifier = Modifier) {
    // The test tag is appended to the caller's modifier only when the action carries one;
    // otherwise the modifier passes through unchanged. Every other field is forwarded as is.
    FlowButton(
        label = action.label,
        onClick = action.onClick,
        modifier = action.testTag?.let { modifier.testTag(it) } ?: modifier,
        style = action.style,
        enabled = action.enabled,
        loading = action.loading,
        icon = action.icon,
        expandForText = action.expandForText,
    )
}

/** Page title with an optional description. [smallTitle] selects the smaller title style;
 *  [annotatedDescription] takes precedence over [description]. */
@Composable
fun VfHead(
    title: String,
    description: String? = null,
    smallTitle: Boolean = false,
    annotatedDescription: AnnotatedString? = null,
    // Wraps the title with LineBreak.Heading.
    headingLineBreak: Boolean = false,
) {
    // Outside any VfScreen this reads the default false, so the heading and description are
    // start-aligned.
    val centered = LocalVfCentered.current
    val align = if (centered) TextAlign.Center else TextAlign.Start
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        // LineBreak.Heading is applied by copying the chosen base style, so the shared FlowType
        // style objects are never changed.
        val base = if (smallTitle) FlowType.titleSmall else FlowType.title
        // The heading() semantics mark the title as a heading for accessibility services.
        Text(
            text = title,
            color = FlowColors.current.heading,
            style = if (headingLineBreak) base.copy(lineBreak = LineBreak.Heading) else base,
            textAlign = align,
            modifier = Modifier.semantics { heading() },
        )
        // The annotated description wins, so a plain description passed alongside it is ignored.
        // With both null, only the title is drawn.
        when {
            annotatedDescription != null -> VfDescription(annotatedDescription, align)
            description != null -> VfDescription(description, align)
        }
    }
}

/** Standalone description text. */
@Composable
fun VfDescription(text: String, align: TextAlign = TextAlign.Start) {
    Text(
        text = text,
        color = FlowColors.current.textSubtle,
        style = FlowType.lede,
        textAlign = align,
    )
}

/** Annotated standalone description text. */
@Composable
fun VfDescription(text: AnnotatedString, align: TextAlign = TextAlign.Start) {
    // Same colour and style as the String overload, so both forms of the description look the
    // same.
    Text(
        text = text,
        color = FlowColors.current.textSubtle,
        style = FlowType.lede,
        textAlign = align,
    )
}

/** App name from the theme, else the localized company string; [sentenceCase] selects the lowercase variant. */
@Composable
fun vfCompany(sentenceCase: Boolean = false): String =
    ThemeManager.appName?.takeIf { it.isNotBlank() }
        ?: stringResource(if (sentenceCase) R.string.didit_location_company_lower else R.string.didit_location_company)

/** Joins names with ", " and the localized "or" form for the last one; null for an empty list. */
@Composable
fun vfJoinedWithOr(names: List<String>): String? = when (names.size) {
    // An empty list gives null and a single name is returned without the template. With ["A", "B",
    // "C"], the template receives "A, B" and "C". With ["A", "B"], it receives "A" and "B".
    0 -> null
    1 -> names[0]
    else -> stringResource(
        R.string.didit_vf_or,
        names.dropLast(1).joinToString(", "),
        names.last(),
    )
}

/** Small subtle text; [color] overrides the colour. Centered and width-capped inside centered screens. */
@Composable
fun VfSmall(text: String, modifier: Modifier = Modifier, color: Color = FlowColors.current.textSubtle) {
    // Inside a centered screen the text is centered and capped at 320dp wide, so long lines wrap
    // into a narrow block. The cap is appended after the caller's modifier.
    val centered = LocalVfCentered.current
    val align = if (centered) TextAlign.Center else TextAlign.Start
    Text(
        text = text,
        color = color,
        style = FlowType.small,
        textAlign = align,
        modifier = if (centered) modifier.widthIn(max = 320.dp) else modifier,
    )
}

/** Small uppercase section label in the subtle text colour. */
@Composable
fun VfLabel(text: String, modifier: Modifier = Modifier) {
    // The text is uppercased with DiditSdk.sdkLocale, so case mapping follows that locale rather
    // than the system default.
    Text(
        text = text.uppercase(DiditSdk.sdkLocale),
        color = FlowColors.current.textSubtle,
        style = FlowType.label,
        modifier = modifier,
    )
}

/** Rounded tile with a tinted icon, sized by [size]. */
@Composable
fun VfTile(
    @DrawableRes icon: Int,
    size: VfTileSize = VfTileSize.Small,
    tint: Color = FlowColors.current.heading,
    backgroundColor: Color = FlowColors.current.surface3,
) {
    // The box size, corner radius and icon size all come from the VfTileSize entry. The fill is
    // drawn in the rounded shape without clipping.
    Box(
        modifier = Modifier.size(size.size)
            .background(backgroundColor, RoundedCornerShape(size.radius)),
        contentAlignment = Alignment.Center,
    ) {
        // A null content description treats the icon as decorative for accessibility.
        Icon(
            painter = painterResource(id = icon),
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(size.icon),
        )
    }
}

/** Rows in a bordered plate divided by hairlines, or without plate and dividers when [plain]. */
@Composable
fun VfList(
    modifier: Modifier = Modifier,
    plain: Boolean = false,
    content: VfListScope.() -> Unit,
) {
    // content is a plain builder lambda, not a composable. It runs on every composition, and the
    // row composables it registers on VfListScope are drawn below in registration order.
    val rows = VfListScope().apply(content).rows
    val shape = RoundedCornerShape(16.dp)

    // Clipping comes before the background and border, so a highlighted row's fill stays inside
    // the 16dp corners. A plain list only fills the width.
    val listModifier = if (plain) {
        modifier.fillMaxWidth()
    } else {
        modifier.fillMaxWidth().clip(shape)
            .background(FlowColors.current.surface)
            .border(1.dp, FlowColors.current.line, shape)
    }

    Column(
        modifier = listModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows read this flag through LocalVfPlainList to choose their height and padding.
        CompositionLocalProvider(LocalVfPlainList provides plain) {
            rows.forEachIndexed { i, row ->
                row()
                // Dividers go only between rows. With three rows, dividers follow indices 0 and 1
                // but not 2, which is lastIndex. A plain list gets none, and an empty list draws
                // nothing inside the column.
                if (!plain && i < rows.lastIndex) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(FlowColors.current.line),
                    )
                }
            }
        }
    }
}

/** List row: leading slot ([leading], else a [VfTile] for [icon]), title, optional description,
 *  trailing slot via [trailing]. [enabled]=false greys the title and disables the click. */
@Composable
fun VfRow(
    title: String,
    description: String? = null,
    modifier: Modifier = Modifier,
    @DrawableRes icon: Int? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    highlighted: Boolean = false,
    enabled: Boolean = true,
    accessory: (@Composable () -> Unit)? = null, // inline after the title
    titleColor: Color = FlowColors.current.heading,
    descriptionColor: Color = FlowColors.current.textSubtle,
    descriptionStyle: TextStyle = FlowType.rowText,
    onClick: (() -> Unit)? = null,
) {
    // The default is true, so a row used outside any VfList gets the plain metrics: a 56dp minimum
    // height and no horizontal padding.
    val plain = LocalVfPlainList.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .let { if (highlighted) it.background(FlowColors.current.surface2) else it }
            .let {
                // A click handler is attached only when onClick is given. With enabled false, the
                // row keeps its Button role but ignores taps. Without onClick, enabled only dims
                // the title. The highlight background comes earlier in the chain, so it covers the
                // full row including the padding. heightIn precedes padding, so the 64dp minimum
                // includes the 12dp top and bottom padding.
                if (onClick != null) it.clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                ) else it
            }
            .heightIn(min = if (plain) 56.dp else 64.dp)
            .padding(horizontal = if (plain) 0.dp else 16.dp, vertical = if (plain) 10.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A leading composable takes precedence over icon. With neither, no leading slot is
        // emitted and no 14dp gap is added before the text.
        when {
            leading != null -> leading()
            icon != null -> VfTile(icon)
        }
        // The title is a lambda taking a modifier, so the same Text can be weighted when an
        // accessory shares its line. A disabled row draws titleColor at 0.38 alpha.
        val titleBody: @Composable (Modifier) -> Unit = { titleMod ->
            Text(
                text = title,
                color = titleColor.copy(alpha = if (enabled) 1f else 0.38f),
                style = FlowType.rowTitle,
                modifier = titleMod,
            )
        }
        // Weight 1f lets the text column take the width left over after the leading and trailing
        // slots, pushing the trailing content to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With an accessory, the title takes the remaining width of the text column. A long
            // title wraps instead of pushing the accessory out, and the accessory sits at the
            // column's end edge.
            if (accessory != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    titleBody(Modifier.weight(1f))
                    accessory()
                }
            } else {
                titleBody(Modifier)
            }
            // The description is not dimmed when enabled is false; only the title changes alpha.
            if (description != null) Text(description, color = descriptionColor, style = descriptionStyle)
        }
        // trailing runs in the outer RowScope, so it can apply its own weight or alignment
        // modifiers.
        trailing?.invoke(this)
    }
}

/** Compact pill chip: surface fill with a 1dp lineStrong outline, an optional leading icon and the
 *  [text]. [content] replaces the icon slot for composed content. */
@Composable
fun VfChip(
    text: String,
    modifier: Modifier = Modifier,
    @DrawableRes icon: Int? = null,
    content: @Composable (() -> Unit)? = null,
    color: Color = FlowColors.current.text,
    height: Dp = 28.dp,
) {
    // Background and border both use CircleShape, which gives the pill outline. The minimum height
    // defaults to 28dp, and the padding sits inside the border.
    Row(
        modifier = modifier
            .heightIn(min = height)
            .background(FlowColors.current.surface, CircleShape)
            .border(1.dp, FlowColors.current.lineStrong, CircleShape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // content replaces the icon slot entirely. The icon is drawn at 14dp and tinted with the
        // same colour as the text.
        when {
            content != null -> content()
            icon != null -> Icon(
                painter = painterResource(id = icon),
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(14.dp),
            )
        }
        Text(
            text = text,
            color = color,
            style = FlowType.chip,
        )
    }
}

/** Note plate: icon slot plus body text and optional extra [content].
 *
 *  [tone]=null is the neutral plate (plate fill, plateLine border). A non-null [tone] uses the
 *  tone's fill and no visible border. */
@Composable
fun VfNote(
    text: String,
    modifier: Modifier = Modifier,
    @DrawableRes icon: Int = R.drawable.didit_ic_flow_info,
    tone: FlowMarkTone? = null,
    content: @Composable (ColumnScope.() -> Unit)? = null,
) = VfNote(AnnotatedString(text), modifier, icon, tone, content)

/** Annotated-text overload. */
@Composable
fun VfNote(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    @DrawableRes icon: Int = R.drawable.didit_ic_flow_info,
    tone: FlowMarkTone? = null,
    content: @Composable (ColumnScope.() -> Unit)? = null,
) {
    // paint returns a pair whose first element is used as the fill. A null tone falls back to the
    // plate colour.
    val plate = tone?.paint(FlowColors.current)?.first ?: FlowColors.current.plate
    // A toned note passes a transparent border rather than none, so the call to FlowNote has the
    // same shape whether or not a tone is set.
    FlowNote(
        icon = icon,
        modifier = modifier,
        color = plate,
        borderColor = if (tone == null) FlowColors.current.plateLine else Color.Transparent,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = text,
                color = FlowColors.current.text,
                style = FlowType.small,
            )
            // Extra content is laid out under the body text with the same 4dp spacing.
            content?.invoke(this)
        }
    }
}

/** Step number in a 24dp outlined circle (no fill; lineStrong ring) with a subtle-grey number. */
@Composable
fun VfNumber(number: Int) {
    // The circle has only a 1dp ring and no background, so whatever lies behind it shows through.
    Box(
        modifier = Modifier.size(24.dp)
            .border(1.dp, FlowColors.current.lineStrong, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = number.toString(),
            color = FlowColors.current.textSubtle,
            style = FlowType.number,
        )
    }
}

/** Toned status mark: a [size] disc with an [iconSize] icon, drawn by [FlowMark]. */
@Composable
fun VfMark(@DrawableRes icon: Int, tone: FlowMarkTone, iconSize: Dp = FlowDimens.mark, size: Dp = 30.dp) {
    // FlowMark takes its arguments positionally in the order tone, icon, size, iconSize, which
    // differs from this function's parameter order. Keep that order if either signature changes.
    FlowMark(tone, icon, size, iconSize)
}
