/*
 * Holds one recorded drawing step; a null stroke marks a fill.
 */
package me.didit.sdk.ui.components

import androidx.compose.ui.graphics.Color

internal data class ArtOp(
    val shape: ArtShape,
    val color: Color,
    val stroke: ArtStroke? = null,
    val motion: ArtMotion? = null,
)
