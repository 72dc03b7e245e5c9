package me.didit.sdk.features.face.flow

import me.didit.sdk.features.face.capture.CanvasReason
import me.didit.sdk.features.face.capture.CaptureMethod

/** Whether the photo comes from the canvas, and why. */
internal data class PhotoChoice(
    val usesCanvas: Boolean,
    val canvasReason: CanvasReason?,
) {
    /**
     * This follows usesCanvas only, and canvasReason is null for a plain taken still.
     */
    val method: CaptureMethod
        get() = if (usesCanvas) CaptureMethod.CANVAS else CaptureMethod.IMAGE_CAPTURE
}
