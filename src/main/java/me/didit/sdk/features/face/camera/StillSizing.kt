package me.didit.sdk.features.face.camera

/**
 * Still-photo sizing result: the derived [capabilities], the [requested]
 * size, the [selected] supported size, the [configured] size and the
 * applied [jpegQuality]. Each may be null when it does not apply.
 */
internal data class StillSizing(
    val capabilities: PhotoCapabilities?,
    val requested: PixelSize?,
    val selected: PixelSize?,
    val configured: PixelSize?,
    val jpegQuality: Int?,
)
