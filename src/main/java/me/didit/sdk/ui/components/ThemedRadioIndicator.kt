package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import me.didit.sdk.ui.theme.ThemeManager

/**
 * Theme-aware radio indicator: a 22 dp circle with a 2 dp `panel`-coloured ring
 * (dimmed to 40% alpha when unselected) and, when selected, an 11 dp solid
 * `panel`-coloured dot in the centre.
 */
@Composable
fun ThemedRadioIndicator(
    selected: Boolean,
    modifier: Modifier = Modifier,
) {
    // Both states use the same `panel` hue, so unselected only changes the ring's opacity to 40%.
    val outerColor = if (selected) ThemeManager.panel else ThemeManager.panel.copy(alpha = 0.4f)
    Box(
        modifier = modifier
            .size(22.dp)
            .border(2.dp, outerColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The 11 dp dot is half the 22 dp circle and is centred by the outer Box's
        // contentAlignment.
        if (selected) {
            Box(
                modifier = Modifier
                    .size(11.dp)
                    .background(ThemeManager.panel, CircleShape),
            )
        }
    }
}
