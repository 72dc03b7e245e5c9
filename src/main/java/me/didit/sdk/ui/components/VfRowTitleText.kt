package me.didit.sdk.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import me.didit.sdk.ui.theme.FlowType

/**
 * Row title label. Rendered with [FlowType.rowTitle]; [titleColor]/[enabled] only dim it via
 * alpha (full when enabled, half when disabled).
 */
internal fun vfRowTitleText(
    title: String,
    titleColor: Color,
    enabled: Boolean,
): @Composable (Modifier) -> Unit = { modifier ->
    Text(
        text = title,
        modifier = modifier,
        color = titleColor.copy(alpha = if (enabled) 1f else 0.5f),
        style = FlowType.rowTitle,
    )
}
