package me.didit.sdk.features.face.detection

/** Frame size and view size, with an optional oval. */
internal data class GateGeometry(
    val frameWidth: Double, val frameHeight: Double,
    val viewWidth: Double, val viewHeight: Double,
    val oval: GateRect?,
)
