package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions

/**
 * A screen whose [content] scrolls above a pinned bottom bar holding the actions.
 *
 * With [fillHeight] the content column is at least as tall as the space above the bar, so weighted
 * spacers inside it share the spare height; otherwise it wraps its content from the top.
 */
@Composable
fun BottomActionBarScreen(
    fillHeight: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
    bottomBar: @Composable ColumnScope.() -> Unit = {},
) {
    ScreenContainer {
        // BoxWithConstraints reports the height left above the bar, the floor for fillHeight.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = if (fillHeight) maxHeight else 0.dp)
                    .padding(horizontal = DiditDimensions.spacingLG),
                content = content,
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            content = bottomBar,
        )
    }
}
