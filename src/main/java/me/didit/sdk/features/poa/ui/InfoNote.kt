/*
 * Renders a caption-sized note led by an outlined info icon. InfoNote hands its text to the
 * private InfoNoteRow, which lays out the icon, a small gap and the given content in one
 * full-width, vertically padded row. The centered flag switches that row between centered and
 * start-aligned arrangement, and the icon and text share one theme color.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

// =============================================================================
// InfoNote — info icon + caption text, optionally centered.
// =============================================================================

@Composable
fun InfoNote(text: String, modifier: Modifier = Modifier, centered: Boolean = false) {
    // InfoNote never passes vertical, so the icon stays top-aligned with the text even when the
    // caption wraps onto several lines.
    InfoNoteRow(modifier, centered) {
        Text(
            text = text,
            color = ThemeManager.surface1_0d7,
            style = DiditTypography.caption,
        )
    }
}

/** Shared i-icon + content row, top-aligned by default, optionally horizontally centered. */
@Composable
private fun InfoNoteRow(
    modifier: Modifier = Modifier,
    centered: Boolean = false,
    vertical: Alignment.Vertical = Alignment.Top,
    content: @Composable () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingXS),
        horizontalArrangement = if (centered) Arrangement.Center else Arrangement.Start,
        verticalAlignment = vertical,
    ) {
        // A null contentDescription makes the icon decorative, so accessibility services read only
        // the note's text.
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ThemeManager.surface1_0d7,
        )
        // This gap reuses the same spacing value as the row's vertical padding.
        Spacer(modifier = Modifier.width(DiditDimensions.spacingXS))
        content()
    }
}
