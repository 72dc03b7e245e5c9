/*
 * Renders a tip by passing its icon, title and optional subtitle straight to FlowRow.
 */
package me.didit.sdk.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable

@Composable
fun TipRow(
    @DrawableRes icon: Int,
    title: String,
    subtitle: String? = null,
) {
    FlowRow(
        icon = icon,
        title = title,
        subtitle = subtitle,
    )
}
