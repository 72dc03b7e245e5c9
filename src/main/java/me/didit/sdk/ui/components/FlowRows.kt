package me.didit.sdk.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowDimens
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager
import androidx.compose.foundation.layout.FlowRow as WrapRow

/**
 * A [VfRow] with an icon tile, the [title], the [subtitle] in [bodyStyle] and an optional
 * [trailing] slot, over a hairline when [divider]. A welcome-panel [surface] recolors tile and
 * text. [iconRef] is [icon] under the name some callers use.
 */
@Composable
internal fun FlowRow(
    title: String,
    subtitle: String? = null,
    @DrawableRes icon: Int? = null,
    divider: Boolean = true,
    bodyStyle: TextStyle = FlowType.rowText,
    surface: ThemeManager.WelcomePanel? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    @DrawableRes iconRef: Int? = icon,
) {
    val colors = FlowColors.current
    val ink = surface?.label ?: colors.heading
    Column(modifier = Modifier.fillMaxWidth()) {
        VfRow(
            title = title,
            description = subtitle,
            leading = iconRef?.let { { VfTile(it, tint = ink, backgroundColor = surface?.fill ?: colors.surface3) } },
            trailing = trailing,
            titleColor = ink,
            descriptionColor = surface?.label?.copy(alpha = 0.72f) ?: colors.textSubtle,
            descriptionStyle = bodyStyle,
        )
        if (divider) Box(Modifier.fillMaxWidth().height(1.dp).background(colors.line))
    }
}

/**
 * Lays [content] out left to right, wrapping onto further lines: [horizontalSpacing] between
 * items, [verticalSpacing] between lines, each line centered when [centered]. [spacing] and
 * [lineSpacing] are the two spacings under the names some callers use.
 */
@Composable
internal fun DiditFlowRow(
    modifier: Modifier = Modifier,
    horizontalSpacing: Dp = 0.dp,
    verticalSpacing: Dp = 0.dp,
    centered: Boolean = false,
    spacing: Dp = horizontalSpacing,
    lineSpacing: Dp = verticalSpacing,
    content: @Composable () -> Unit,
) {
    WrapRow(
        modifier = modifier,
        horizontalArrangement = if (centered) Arrangement.spacedBy(spacing, Alignment.CenterHorizontally) else Arrangement.spacedBy(spacing),
        verticalArrangement = Arrangement.spacedBy(lineSpacing),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/**
 * A rounded note plate: the [icon] beside [content] (whose text defaults to the note's ink), on
 * [bg] with a [border] hairline. A welcome-panel [surface] gives fill and ink and drops the line.
 * [iconRes], [fill]/[color] and [lineColor]/[borderColor] are the same inputs under the names
 * some callers use.
 */
@Composable
internal fun FlowNote(
    modifier: Modifier = Modifier,
    @DrawableRes iconRes: Int = R.drawable.didit_ic_flow_info,
    surface: ThemeManager.WelcomePanel? = null,
    fill: Color = surface?.fill ?: FlowColors.current.plate,
    lineColor: Color = if (surface != null) Color.Transparent else FlowColors.current.plateLine,
    @DrawableRes icon: Int = iconRes,
    color: Color = fill,
    borderColor: Color = lineColor,
    bg: Color = color,
    border: Color = borderColor,
    content: @Composable () -> Unit,
) {
    val ink = surface?.label ?: FlowColors.current.text
    val shape = RoundedCornerShape(FlowDimens.noteRadius)
    Row(
        modifier = modifier.fillMaxWidth().clip(shape).background(bg).border(1.dp, border, shape).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(18.dp), tint = ink)
        Box(Modifier.weight(1f)) {
            CompositionLocalProvider(LocalContentColor provides ink, content = content)
        }
    }
}

/** The accent pill that names the repeated step (e.g. "Document 2 of 3"). */
@Composable
internal fun FlowCounterChip(text: String) {
    val colors = FlowColors.current
    Box(
        modifier = Modifier.heightIn(min = 28.dp).background(colors.accentSoft, CircleShape).padding(horizontal = 12.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, style = FlowType.chip, color = colors.accent)
    }
}

/** A [VfChip] with the [text] and an optional leading [iconRes]. */
@Composable
internal fun FlowIconChip(text: String, @DrawableRes iconRes: Int? = null) = VfChip(text = text, icon = iconRes)

/**
 * The "you're offline" toast at the bottom of the [scope] box, announced politely as it appears.
 */
@Composable
internal fun FlowOfflineToast(scope: BoxScope) = with(scope) {
    val colors = FlowColors.current
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .navigationBarsPadding()
            .padding(16.dp)
            .clip(RoundedCornerShape(FlowDimens.noteRadius))
            .background(colors.inverse)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(R.drawable.didit_ic_flow_radio), contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.onInverse)
        Text(text = stringResource(R.string.didit_flow_offline_toast), style = FlowType.toast, color = colors.onInverse)
    }
}
