/*
 * Draws a primary action button in one of two ways. When every styling parameter is null, it hands
 * off to FlowButton. Otherwise it builds a Material3 Button itself and fills each missing value
 * from ThemeManager, DiditTypography or a 0.5f alpha. While loading, a spinner replaces the label
 * and clicks are blocked.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Primary action button. Defaults come from [ThemeManager]; pass overrides
 * via the nullable params to match a custom design.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    style: TextStyle? = null,
    /** Disabled-state opacity (default: `0.5f`). */
    disabledAlpha: Float? = null,
    /** Default: [ThemeManager.radiusButton] rounded corners. */
    shape: Shape? = null,
    /** Default: [ThemeManager.button1]. */
    color: Color? = null,
    /** Default: [ThemeManager.buttonText1]. */
    textColor: Color? = null,
) {
    // A single non-null override is enough to take the custom path. For example, passing only
    // color still takes the shape from ThemeManager.radiusButton and the style from
    // DiditTypography.button.
    val hasOverrides = style != null || disabledAlpha != null || shape != null || color != null || textColor != null
    if (!hasOverrides) {
        // No overrides: delegate to the standard FlowButton.
        FlowButton(
            text = text,
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            loading = loading,
        )
        // Without this return, the custom Button below would also be composed after FlowButton.
        return
    }
    val bg = color ?: ThemeManager.button1
    val fg = textColor ?: ThemeManager.buttonText1
    // The disabled colors equal the enabled ones, so the dimmed look comes only from the alpha
    // modifier. Loading also disables the button, but the alpha stays 1f then because it checks
    // enabled alone.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        shape = shape ?: RoundedCornerShape(ThemeManager.radiusButton),
        colors = ButtonDefaults.buttonColors(
            containerColor = bg,
            contentColor = fg,
            disabledContainerColor = bg,
            disabledContentColor = fg,
        ),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = DiditDimensions.buttonHeight)
            .alpha(if (enabled) 1f else disabledAlpha ?: 0.5f),
    ) {
        // The spinner is tinted with fg so that it matches the label color it temporarily
        // replaces.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.5.dp,
                color = fg,
            )
        } else {
            Text(text = text, style = style ?: DiditTypography.button)
        }
    }
}
