package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.ThemeManager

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
    val shape = RoundedCornerShape(rowRadius())
    // Order matters: the top padding sits outside the surface as a gap, and the height floor
    // counts the inner padding, so 48 dp minus 12 + 12 leaves 24 dp for content.
    val rowModifier = modifier
        .padding(top = paddingTop)
        .fillMaxWidth()
        .heightIn(min = (if (compact) 52 else 48).dp)
        .clip(shape)
        .background(ThemeManager.surface2)
        .then(
            if (bordered) {
                // Uses the same shape as the clip so the border follows the rounded corners.
                Modifier.border(1.5.dp, ThemeManager.button1, shape)
            } else {
                Modifier
            },
        )
        .then(
            when {
                // Radio rows report as selected when bordered or ticked. A null onClick or a
                // disabled row gets no click handler, only merged semantics, so it is read as one
                // item.
                onClick != null && enabled && radio -> Modifier.selectable(
                    selected = bordered || showTick,
                    role = Role.RadioButton,
                    onClick = onClick,
                )
                onClick != null && enabled -> Modifier.clickable(
                    role = Role.Button,
                    onClick = onClick,
                )
                else -> Modifier.semantics(mergeDescendants = true) { }
            },
        )
        .alpha(if (enabled) 1f else 0.6f)
        .padding(horizontal = 16.dp, vertical = if (compact) 9.dp else 12.dp)
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        leading()
        // Weight takes the leftover width, so the trailing items keep their natural size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(text = title, style = rowTitleStyle(), color = ThemeManager.pillText)
            // The flag shows only with a subtitle, so flagCode alone draws nothing.
            if (subtitle != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    if (flagCode != null) {
                        // Cleared from semantics so the flag is not announced beside the subtitle.
                        RemoteFlagView(
                            flagCode,
                            13.dp,
                            modifier = Modifier.clearAndSetSemantics {},
                        )
                    }
                    Text(
                        text = subtitle,
                        style = smallStyle(FontWeight.Normal, (-0.3).sp),
                        color = ThemeManager.surface1,
                    )
                }
            }
        }
        // Trailing order is fixed: text, custom trailing content, tick, then chevron.
        if (trailingText != null) {
            Text(
                text = trailingText,
                style = smallStyle(FontWeight.Medium, (-0.2).sp),
                color = ThemeManager.surface1,
                maxLines = 1,
            )
        }
        trailing?.invoke()
        if (showTick) {
            // An unspecified tint keeps the drawable's own colours. The icon is decorative, so it
            // has no description.
            Icon(
                painter = painterResource(R.drawable.didit_ic_bank_tick_circle),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.Unspecified,
            )
        }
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
