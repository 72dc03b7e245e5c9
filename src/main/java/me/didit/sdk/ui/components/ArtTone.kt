package me.didit.sdk.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Fixed status colors (not branding-driven): green for success, red for danger,
 * orange for warning.
 */
internal object ArtTone {
    /**
     * These stay the same in light and dark; only halo alpha varies.
     */
    val success: Color = Color(0xFF16A34A)
    val danger: Color = Color(0xFFE5484D)
    val warning: Color = Color(0xFFF07B1A)
}
