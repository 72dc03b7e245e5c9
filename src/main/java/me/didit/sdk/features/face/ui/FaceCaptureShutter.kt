package me.didit.sdk.features.face.ui

/** The shutter gate. */
internal object FaceCaptureShutter {
    /** A shutter press is honored iff a preview frame has arrived and no capture is in flight. */
    fun isOpen(hasFrame: Boolean, isCapturing: Boolean): Boolean = hasFrame && !isCapturing
}
