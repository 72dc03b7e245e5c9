package me.didit.sdk.features.face.camera

/**
 * Canvas crop result: the source rectangle (`sx`, `sy`, `sWidth`, `sHeight`)
 * of the video frame and the size of the canvas it is drawn onto.
 */
internal data class CanvasCrop(
    val sx: Double,
    val sy: Double,
    val sWidth: Double,
    val sHeight: Double,
    val canvasWidth: Int,
    val canvasHeight: Int,
)
