package me.didit.sdk.features.face.detection

/** UI bounds around the oval: bottom of the top bar, top of the controls, and the ring margin. */
internal data class OvalBounds(
    val topBarBottom: Double, val controlsTop: Double, val ringMargin: Double,
)
