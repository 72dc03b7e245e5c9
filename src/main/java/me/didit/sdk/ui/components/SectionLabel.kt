/*
 * Draws a caption-sized label whose text is upper-cased before display, in medium weight with 0.5
 * sp tracking passed through FlowType.tracking, in the theme's surface1 color.
 */
package me.didit.sdk.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Small section label — uppercase, wide tracking, medium weight.
 */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied as given; no padding or size is added here.
    Text(
        text = text.uppercase(),
        style = DiditTypography.caption.copy(
            fontWeight = FontWeight.Medium,
            letterSpacing = FlowType.tracking(0.5.sp),
        ),
        color = ThemeManager.surface1,
        modifier = modifier,
    )
}
