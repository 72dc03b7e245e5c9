package me.didit.sdk.features.face.ui

import android.graphics.Bitmap
import me.didit.sdk.features.face.camera.CanvasStill
import me.didit.sdk.features.face.camera.FaceStill
import me.didit.sdk.features.face.capture.CameraTrackFacts
import me.didit.sdk.features.face.capture.CaptureCodec

/** The camera seam used by the capture flow. */
internal interface CaptureCamera {
    fun trackFacts(): CameraTrackFacts?

    /**
     * The still arrives through onResult.
     */
    fun captureFaceStill(withCanvas: Boolean, chromeCodec: CaptureCodec<Bitmap>?, onResult: (FaceStill) -> Unit)

    /** Still of the canvas. */
    fun canvasStill(chromeCodec: CaptureCodec<Bitmap>?): CanvasStill?

    fun stopSession()
}
