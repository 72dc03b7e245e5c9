package me.didit.sdk.ui.components

/** How stroked (outline) pieces are drawn. */
internal data class ArtStroke(val width: Float, val round: Boolean = true, val dash: List<Float>? = null)
