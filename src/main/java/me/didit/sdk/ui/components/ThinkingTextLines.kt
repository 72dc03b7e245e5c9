package me.didit.sdk.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The rendered line item of [ThinkingText].
 * Takes the line as the only parameter.
 */
@Suppress("FunctionName", "ktlint:standard:backing-property-naming", "unused")
internal object ThinkingTextLines {
    /**
     * Each line is centred on its own and uses the caption style and onBackground colour.
     */
    val line: @Composable (String) -> Unit = { line ->
        Text(
            text = line,
            color = ThemeManager.onBackground,
            style = DiditTypography.caption,
            textAlign = TextAlign.Center
        )
    }
}
