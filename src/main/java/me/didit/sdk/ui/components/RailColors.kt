/*
 * Pairs a rail's track color with the color its fill ends on.
 */
package me.didit.sdk.ui.components

import androidx.compose.ui.graphics.Color

internal data class RailColors(
    val track: Color,
    val fillEnd: Color
)
