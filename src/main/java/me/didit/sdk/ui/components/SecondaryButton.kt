/*
 * Draws a full-width secondary button in one of two ways. When neither an icon nor a text style is
 * given, it hands everything to FlowButton with the SECONDARY kind and stops. Otherwise it builds
 * a Material3 Button itself with the theme's button2 colors and button radius. On that custom
 * path, loading swaps the content for a spinner and blocks clicks, while enabled blocks clicks and
 * dims the button to half opacity.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Secondary button.
 *
 * Without [leadingIcon] and [textStyle] it delegates to [FlowButton] with
 * [FlowButtonKind.SECONDARY].
 *
 * A non-null [leadingIcon] or [textStyle] takes the row-rendering path
 * (icon + spacingSM + caller-supplied textStyle) with the secondary colors
 * and shape.
 */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
    textStyle: TextStyle? = null,
) {
    // Plain-text path — routes through FlowButton.
    if (leadingIcon == null && textStyle == null) {
        FlowButton(
            text = text,
            onClick = onClick,
            modifier = modifier,
            kind = FlowButtonKind.SECONDARY,
            enabled = enabled,
            loading = loading,
        )
        // Returning here keeps the custom Button below from also being composed, which would draw
        // a second button under the first.
        return
    }
    // Custom-content path (icon row / caller style): secondary colors and
    // shape, with the caller's content preserved intact.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = DiditDimensions.buttonHeight)
            .alpha(if (enabled) 1f else 0.5f),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(ThemeManager.radiusButton),
        colors = ButtonDefaults.buttonColors(
            containerColor = ThemeManager.button2,
            contentColor = ThemeManager.buttonText2,
            disabledContainerColor = ThemeManager.button2,
            disabledContentColor = ThemeManager.buttonText2,
        ),
    ) {
        // The disabled colors equal the enabled ones, so only the alpha modifier dims the button.
        // A loading button that is still enabled cannot be clicked but stays fully opaque.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = ThemeManager.buttonText2,
                strokeWidth = 2.5.dp,
            )
        } else {
            leadingIcon?.invoke()
            // The spacer appears only when an icon was drawn, so a label with a caller style and
            // no icon starts with no leading gap.
            if (leadingIcon != null) Spacer(Modifier.width(DiditDimensions.spacingSM))
            // Falls back to DiditTypography.button when the caller passed only a leadingIcon.
            Text(
                text = text,
                style = textStyle ?: DiditTypography.button,
            )
        }
    }
}
