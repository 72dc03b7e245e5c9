/*
 * Adapts a `CameraManager` and a `VideoSegmentRecorder` to the `CaptureCamera` and
 * `CaptureRecording` interfaces. Each adapter is an anonymous object that forwards every call and
 * its result to its receiver without changing them.
 */
@file:JvmName("PassiveCaptureRunnerKt")

package me.didit.sdk.features.face.ui

import android.graphics.Bitmap
import java.io.File
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.face.camera.CanvasStill
import me.didit.sdk.features.face.camera.FaceStill
import me.didit.sdk.features.face.capture.CameraTrackFacts
import me.didit.sdk.features.face.capture.CaptureCodec

/**
 * Adapters exposing [CameraManager] and [VideoSegmentRecorder] as the
 * capture interfaces the runner uses.
 */
internal fun CameraManager.asCaptureCamera(): CaptureCamera =
    object : CaptureCamera {
        override fun captureFaceStill(
            withCanvas: Boolean,
            chromeCodec: CaptureCodec<Bitmap>?,
            onResult: (FaceStill) -> Unit,
        ) = this@asCaptureCamera.captureFaceStill(withCanvas, chromeCodec, onResult)

        override fun canvasStill(chromeCodec: CaptureCodec<Bitmap>?): CanvasStill? =
            this@asCaptureCamera.canvasStill(chromeCodec)

        override fun trackFacts(): CameraTrackFacts? = this@asCaptureCamera.trackFacts()

        override fun stopSession() = this@asCaptureCamera.stopSession()
    }

internal fun VideoSegmentRecorder.asCaptureRecording(): CaptureRecording =
    object : CaptureRecording {
        // The label sends the call to the recorder receiver rather than to this object's own
        // `stop`, which would recurse forever.
        override fun stop(): List<File> = this@asCaptureRecording.stop()

        override fun discardSegments(files: List<File>) = this@asCaptureRecording.discardSegments(files)
    }
