@file:JvmName("PassiveCaptureFlowKt")

package me.didit.sdk.features.face.flow

import me.didit.sdk.features.face.camera.StillOutcome
import me.didit.sdk.features.face.capture.CanvasReason
import me.didit.sdk.models.session.LivenessMethod
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * With two retakes, the third flagged quality reading uploads at limit.
 */
internal const val MAX_QUALITY_RETAKES: Int = 2

/**
 * Which frame becomes the photo.
 *
 *   taken + auto path + dark + canvas → canvas(dark)
 *   taken otherwise                   → the still, no canvas
 *   failed / unavailable / error      → canvas with that reason, or null without a canvas
 */
internal fun choosePhoto(
    path: CapturePath,
    still: StillOutcome,
    stillDark: Boolean,
    hasCanvas: Boolean,
): PhotoChoice? {
    val darkFloor = path == CapturePath.AUTO && stillDark && hasCanvas
    val reason = when (still) {
        // A taken still without the dark floor needs no canvas, so hasCanvas is not checked here.
        StillOutcome.TAKEN -> if (darkFloor) CanvasReason.DARK else return PhotoChoice(false, null)
        StillOutcome.FAILED -> CanvasReason.FAILED
        StillOutcome.UNAVAILABLE -> CanvasReason.UNAVAILABLE
        StillOutcome.ERROR -> CanvasReason.ERROR
    }
    // Every other outcome needs the canvas, and without one there is no photo.
    return if (hasCanvas) PhotoChoice(true, reason) else null
}

/**
 * True when the liveness method is ACTIVE_3D or FLASHING and the step
 * isn't face match.
 */
internal fun isActiveLivenessStep(step: SessionCurrentStep?, method: LivenessMethod?): Boolean =
    step != SessionCurrentStep.FACE_MATCH && (method == LivenessMethod.ACTIVE_3D || method == LivenessMethod.FLASHING)
