package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import me.didit.sdk.ui.theme.ThemeManager

private val HEADER_HEIGHT  = 36.dp

// ── Measures the content with a maxWidth larger by [extra] (when the width is
//    bounded), then clamps the layout to the original maxWidth and centers it.
private fun Modifier.widerBy(extra: Dp): Modifier = layout { measurable, constraints ->
    val expandedMaxWidth = constraints.maxWidth + extra.roundToPx()
    // An unbounded width keeps its constraints, because adding to an infinite maxWidth gives no
    // usable bound.
    val childConstraints = if (constraints.hasBoundedWidth) {
        constraints.copy(maxWidth = expandedMaxWidth)
    } else constraints
    val placeable = measurable.measure(childConstraints)
    // The parent never sees a width above its own maxWidth; any extra only draws outside the
    // bounds.
    val layoutWidth = placeable.width.coerceAtMost(constraints.maxWidth)
    layout(layoutWidth, placeable.height) {
        // Negative when the child measured wider, so it overflows evenly on both sides. With
        // maxWidth 300px and extra 40px, the child is 340px wide, the layout 300px, and offsetX is
        // -20.
        val offsetX = (layoutWidth - placeable.width) / 2
        placeable.place(offsetX, 0)
    }
}

@Composable
private fun BankTitle(
    text: String,
    modifier: Modifier = Modifier,
    align: TextAlign? = null,
    style: TextStyle = titleStyle().copy(lineBreak = LineBreak.Heading),
) {
    Text(
        text = text,
        modifier = modifier
            .semantics { heading() }
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)

                // Check if the composable has a first and last baseline
                val hasBaselines = placeable[FirstBaseline] != AlignmentLine.Unspecified &&
                        placeable[LastBaseline] != AlignmentLine.Unspecified

                val topPadding: Int
                if (hasBaselines) {
                    // Height beyond the baseline span plus one line height; trimmed evenly from top and bottom
                    topPadding = max(
                        placeable.height - (placeable[LastBaseline] - placeable[FirstBaseline]) -
                                style.lineHeight.roundToPx(),
                        0
                    )
                } else {
                    // Without baselines the text keeps its full measured height.
                    topPadding = 0
                }

                // Set the size of the layout and place the composable
                layout(placeable.width, placeable.height - topPadding) {
                    // Integer division gives an odd trim one pixel more at the bottom: 31 moves
                    // the text up by 15.
                    placeable.place(0, -topPadding / 2)
                }
            },
        color = ThemeManager.primary,
        textAlign = align,
        style = style,
    )
}

//region ─── Loading ─────────────────────────────────────────────────────────────
@Composable
fun ColumnScope.BankLoadingScreen() {
    // Offset the spinner upward by keeping bottom space equal to the header height
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(bottom = HEADER_HEIGHT),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier    = Modifier.size(48.dp),
            color       = ThemeManager.button1,
            strokeWidth = 3.dp,
        )
    }

    // Preserve footer height by rendering it with no note and no buttons
    BankFooter(note = null, list = emptyList())
}
//endregion
