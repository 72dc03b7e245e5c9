/*
 * Builds the flow's text button and icon button. `FlowButton` maps its kind to a pair of fill and
 * ink colors. Filled kinds get the button height and text-only kinds get the touch height. While
 * loading, a spinner is stacked over the label row, which is made transparent so the size stays
 * fixed. Each alias parameter defaults to its primary one, and the body reads only the aliases.
 * `FlowIconButton` puts one icon in a round touch target that can mirror in right-to-left layouts.
 */
package me.didit.sdk.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowDimens
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Full-width flow action in one of the [FlowButtonKind] styles: the label with an optional
 * trailing icon, and a spinner over the (kept, invisible) label while loading. [expandForText]
 * lets the label span the whole button. [label], [title], [style], [isLoading] and [icon] are
 * [text], [kind], [loading] and [trailingIcon] under the names some callers use.
 */
@Composable
internal fun FlowButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: FlowButtonKind = FlowButtonKind.PRIMARY,
    enabled: Boolean = true,
    loading: Boolean = false,
    @DrawableRes trailingIcon: Int? = null,
    expandForText: Boolean = false,
    label: String = text,
    title: String = label,
    style: FlowButtonKind = kind,
    isLoading: Boolean = loading,
    @DrawableRes icon: Int? = trailingIcon,
) {
    val colors = FlowColors.current
    // Primary and secondary are filled plates; quiet and link are text-only.
    val filled = style == FlowButtonKind.PRIMARY || style == FlowButtonKind.SECONDARY
    // The `when` has no `else` branch, so a new `FlowButtonKind` will not compile until it is
    // given a color pair here.
    val (fill, ink) = when (style) {
        FlowButtonKind.PRIMARY -> colors.accentFill to colors.onAccent
        FlowButtonKind.SECONDARY -> colors.surface to colors.heading
        FlowButtonKind.QUIET -> Color.Transparent to colors.heading
        FlowButtonKind.LINK -> Color.Transparent to colors.accent
    }
    // One shape serves both the clip and the border, so the secondary hairline follows the same
    // rounded corners as the fill.
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // `alpha` dims a disabled button to 0.4. The click modifier comes after `clip`, so the ripple
    // stays inside the shape, and before `padding`, so the padded area is tappable too. Taps are
    // also ignored while loading.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (filled) FlowDimens.buttonHeight else FlowDimens.touch)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(shape)
            .background(fill)
            .then(if (style == FlowButtonKind.SECONDARY) Modifier.border(1.dp, colors.lineStrong, shape) else Modifier)
            .clickable(enabled = enabled && !isLoading, role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label stays in place (and in semantics) while loading, so the button keeps its size.
        Row(
            modifier = Modifier.alpha(if (isLoading) 0f else 1f)
                .then(if (expandForText) Modifier.fillMaxWidth() else Modifier),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The `title` parameter wins over `label`, which wins over `text`: passing `text =
            // "Next"` and `title = "Go"` shows "Go".
            Text(
                text = title,
                color = ink,
                style = if (filled) FlowType.button else FlowType.quiet,
                textAlign = TextAlign.Center,
                modifier = if (expandForText) Modifier.weight(1f) else Modifier,
            )
            // The icon is decorative and takes the same ink as the label.
            icon?.let { Icon(painterResource(it), contentDescription = null, modifier = Modifier.size(18.dp), tint = ink) }
        }
        // The spinner is drawn after the row, so it sits on top, centered by the box.
        if (isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = ink, strokeWidth = 2.dp)
    }
}

/**
 * A round 44dp touch target around one [icon] of [size], announced as [label]. With [autoMirror]
 * the icon flips in right-to-left layouts.
 */
@Composable
internal fun FlowIconButton(
    @DrawableRes icon: Int,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    autoMirror: Boolean = false,
) {
    // The icon mirrors only when `autoMirror` is set and the layout is right-to-left.
    val mirror = autoMirror && LocalLayoutDirection.current == LayoutDirection.Rtl
    // The touch target is fixed at `FlowDimens.touch` whatever the icon size. Both `onClickLabel`
    // and `contentDescription` carry the label, so screen readers announce it.
    Box(
        modifier = modifier
            .size(FlowDimens.touch)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClickLabel = label, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The icon itself has a null description, so it is not read twice. A `scaleX` of -1 flips
        // it horizontally about its center.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(size).graphicsLayer { scaleX = if (mirror) -1f else 1f },
            tint = FlowColors.current.heading,
        )
    }
}
