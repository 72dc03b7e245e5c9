package me.didit.sdk.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Lambda-1 (internal): rendered line item of [ThinkingText].
 * Takes the line as the only parameter.
 */
@Suppress("FunctionName", "ktlint:standard:backing-property-naming", "unused")
internal object ComposableSingletonsThinkingTextKt {
    /**
     * Each line is centred on its own and uses the caption style and onBackground colour.
     */
    val lambda_1: @Composable (String) -> Unit = { line ->
        Text(
            text = line,
            color = ThemeManager.onBackground,
            style = DiditTypography.caption,
            textAlign = TextAlign.Center
        )
    }
}
