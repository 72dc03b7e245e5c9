package me.didit.sdk.features.face.detection

/** Rendered video size and its offsets within the view. */
internal data class RenderedVideo(
    val renderWidth: Double, val renderHeight: Double, val xOffset: Double, val yOffset: Double,
)
