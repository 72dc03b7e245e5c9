package me.didit.sdk.features.face.detection

/** Plain rectangle geometry. */
internal data class GateRect(val left: Double, val top: Double, val width: Double, val height: Double)
