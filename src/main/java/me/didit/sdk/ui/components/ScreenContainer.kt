/*
 * Builds a full-size screen with the theme background, keeps children clear of system bars and
 * cutouts, shows the sandbox banner on top, and gives the rest of the height to the caller's
 * content, which sees LocalSandboxStripShown as true.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.features.sandbox.ui.LocalSandboxStripShown
import me.didit.sdk.features.sandbox.ui.SandboxBanner
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun ScreenContainer(
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Background comes before the inset padding, so it also fills behind the system bars.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ThemeManager.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        SandboxBanner()
        // Only the content reads true here, not the banner above.
        CompositionLocalProvider(LocalSandboxStripShown provides true) {
            // weight(1f) claims the height the banner leaves; horizontalPadding applies here
            // alone, so the banner spans full width.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding),
            ) {
                content()
            }
        }
    }
}
