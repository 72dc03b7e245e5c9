package me.didit.sdk.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowDimens
import me.didit.sdk.ui.theme.FlowType

/**
 * A [size] disc in the [tone]'s fill with the [icon] at [iconSize] in the tone's ink. [symbol] is
 * [icon] under the name some callers use; with neither, the disc is drawn alone.
 */
@Composable
internal fun FlowMark(
    tone: FlowMarkTone,
    @DrawableRes icon: Int? = null,
    iconSize: Dp = FlowDimens.markIcon,
    size: Dp = FlowDimens.mark,
    @DrawableRes symbol: Int? = icon,
) {
    val (fill, ink) = tone.paint(FlowColors.current)
    Box(modifier = Modifier.size(size).background(fill, CircleShape), contentAlignment = Alignment.Center) {
        symbol?.let { Icon(painterResource(it), contentDescription = null, modifier = Modifier.size(iconSize), tint = ink) }
    }
}

/** The flow's indeterminate spinner: a turning [RunningRing] of [size] and [strokeWidth]. */
@Composable
internal fun FlowSpinner(size: Dp = 56.dp, strokeWidth: Dp = 3.dp) = RunningRing(size, strokeWidth)

/**
 * A 22dp status dot: a success disc with a check when [FlowCheckState.DONE], an accent dot on a
 * soft accent disc when [FlowCheckState.RUNNING], an empty ring when [FlowCheckState.WAITING].
 */
@Composable
internal fun FlowDot(state: FlowCheckState) {
    val colors = FlowColors.current
    val dot = Modifier.size(22.dp)
    when (state) {
        FlowCheckState.DONE -> Box(dot.background(colors.successBg, CircleShape), contentAlignment = Alignment.Center) {
            Icon(painterResource(R.drawable.didit_ic_flow_check), contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.success)
        }
        FlowCheckState.RUNNING -> Box(dot.background(colors.accentSoft, CircleShape), contentAlignment = Alignment.Center) {
            Box(Modifier.size(8.dp).background(colors.accent, CircleShape))
        }
        FlowCheckState.WAITING -> Box(dot.border(1.5.dp, colors.lineStrong, CircleShape))
    }
}

/** One checklist line: a [FlowDot] (a spinner while running) and the [label], read as one. */
@Composable
internal fun FlowCheck(label: String, state: FlowCheckState) {
    val colors = FlowColors.current
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (state == FlowCheckState.RUNNING) FlowSpinner(22.dp, 2.dp) else FlowDot(state)
        Text(
            text = label,
            style = FlowType.check,
            color = if (state == FlowCheckState.WAITING) colors.textSubtle else colors.heading,
        )
    }
}
