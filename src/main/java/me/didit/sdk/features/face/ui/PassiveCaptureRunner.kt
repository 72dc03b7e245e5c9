package me.didit.sdk.features.face.ui

import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.camera.CanvasStill
import me.didit.sdk.features.face.camera.FaceStill
import me.didit.sdk.features.face.camera.StillOutcome
import me.didit.sdk.features.face.capture.BitmapCaptureCodec
import me.didit.sdk.features.face.capture.CanvasReason
import me.didit.sdk.features.face.capture.CaptureCodec
import me.didit.sdk.features.face.capture.CaptureDiagnostics
import me.didit.sdk.features.face.capture.CaptureDiagnosticsInput
import me.didit.sdk.features.face.capture.CaptureStill
import me.didit.sdk.features.face.capture.CaptureTimingMarks
import me.didit.sdk.features.face.capture.FaceCaptureCompressor
import me.didit.sdk.features.face.capture.FaceCrop
import me.didit.sdk.features.face.capture.PhotoBlob
import me.didit.sdk.features.face.capture.StillLuma
import me.didit.sdk.features.face.detection.CapturePhotoDetector
import me.didit.sdk.features.face.detection.FacePoseReading
import me.didit.sdk.features.face.flow.CaptureCheck
import me.didit.sdk.features.face.flow.CaptureEffects
import me.didit.sdk.features.face.flow.CapturePath
import me.didit.sdk.features.face.flow.CaptureRetakes
import me.didit.sdk.features.face.flow.CapturedFace
import me.didit.sdk.features.face.flow.FaceCropResult
import me.didit.sdk.features.face.flow.PassiveCaptureFlow
import me.didit.sdk.features.face.flow.PhotoChoice
import me.didit.sdk.features.face.flow.QualityReading
import me.didit.sdk.features.face.flow.RetakeReason
import me.didit.sdk.features.face.flow.choosePhoto

/**
 * Runs one passive (auto / manual) capture: waits for the camera still, picks
 * the photo, builds its diagnostics, crops and compresses it, and hands the
 * result to [PassiveCaptureFlow].
 *
 * Works through its dependencies: a [CaptureCamera] (session stop, timing,
 * still capture, canvas grab), a [CaptureOutputs] (log · telemetry · upload),
 * a [CapturePhotoDetector] (face detection and the chrome codec), a recording
 * stop, and the retake policy.
 */
internal class PassiveCaptureRunner(
    private val camera: CaptureCamera,
    private val recording: CaptureRecording,
    private val detection: CapturePhotoDetector,
    private val outputs: CaptureOutputs,
    private val retakes: CaptureRetakes,
    private val cameraReadyAtMs: () -> Long,
    private val stepStartedAtMs: () -> Long,
    private val uploadContext: CoroutineContext = EmptyCoroutineContext,
) {

    /** Capture-local immutable photo data passed through the executable flow state. */
    private class Photo(
        val jpeg: ByteArray,
        val upright: Bitmap,
        val isUprightJpeg: Boolean,
        val choice: PhotoChoice,
        val still: FaceStill,
    )

    private class Processed(
        val jpeg: ByteArray,
        val faceCrop: FaceCropResult?,
        val pose: FacePoseReading?,
        val diagnostics: CaptureDiagnostics,
    )

    /** Owns recording cleanup for this runner's full capture lifecycle. Starting
     *  the stop here keeps video teardown off the still-capture continuation. */
    private val recordingScope = CoroutineScope(Dispatchers.IO)

    /**
     * Runs one capture and always discards the recording segments afterwards.
     */
    suspend fun run(isAuto: Boolean): CaptureEnd {
        val path = detection.capturePath
        // Start the recording stop in its own scope before capture so cancelling
        // the capture cannot abandon the recorder cleanup.
        val stoppingRecording = recordingScope.async { recording.stop() }
        return try {
            capture(isAuto, path, stoppingRecording)
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than turned into FAILED, so a cancelled capture logs
            // no error event. The finally block still discards the recording.
            throw e
        } catch (e: Exception) {
            failed(path, e)
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. Without
            // it, a bitmap allocation failure would escape run instead of ending as FAILED.
            failed(path, e)
        } finally {
            // Cleanup runs even when the caller has been cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                // This awaits the same Deferred that capture may already have awaited. A completed
                // Deferred returns its stored list, so the segments handed to the flow are the
                // ones discarded here.
                recording.discardSegments(stoppingRecording.await())
            }
        }
    }

    private suspend fun capture(
        isAuto: Boolean,
        path: CapturePath,
        stoppingRecording: Deferred<List<File>>,
    ): CaptureEnd {
        // The detector's chrome codec; may be null.
        val cameraCodec = detection.chromeJpegCodec
        val still = awaitStill(withCanvas = path == CapturePath.AUTO, chromeCodec = cameraCodec)
        val capturedPhoto = withContext(Dispatchers.Default) {
            photoOf(still, path, cameraCodec)
        } ?: return noPhoto(isAuto, path)
        // The camera session stops before the crop and encode work.
        detection.showRecognised()
        outputs.prepareUpload()
        // diagnosticsInput reads camera.trackFacts(), so it is built before stopSession.
        val diagnosticsInput = diagnosticsInput(capturedPhoto)
        camera.stopSession()
        // With no chrome codec, compression falls back to BitmapCaptureCodec.
        val compressor = FaceCaptureCompressor(cameraCodec ?: BitmapCaptureCodec)
        val captured = withContext(Dispatchers.Default) {
            // Processing waits for the recording stop, because the segment list is part of the
            // captured result.
            process(capturedPhoto, diagnosticsInput, compressor, path, isAuto, stoppingRecording.await())
        }
        // Release the detector before the flow can wait on quality scoring.
        detection.cleanup()
        val flow = PassiveCaptureFlow(
            retakes = retakes,
            effects = Effects(cameraCodec),
        )
        flow.onCaptured(captured)
        // DECIDED only means the flow handled the capture, whether it submitted, retook or
        // reported no face.
        return CaptureEnd.DECIDED
    }

    /** Logs a capture failure and reports it as [CaptureEnd.FAILED]. */
    private fun failed(path: CapturePath, error: Throwable): CaptureEnd {
        if (SdkLogger.isEnabled) {
            Log.e(TAG, "[PassiveCaptureRunner] capture failed: $error")
        }
        // AUTO and MANUAL failures log different event names.
        val event = when (path) {
            CapturePath.AUTO -> "FINISH_RECORDING_CAPTURE_ERROR"
            CapturePath.MANUAL -> "RECORDING_MANUAL_CAPTURE_FINISH_RECORDING_CAPTURE_ERROR"
        }
        outputs.log(event, "[PassiveCaptureRunner] CAPTURE error: $error")
        return CaptureEnd.FAILED
    }

    /**
     * Suspends until the camera still lands, honouring coroutine cancellation:
     * if the awaiting coroutine is cancelled the still's callback result is
     * dropped instead of resuming a dead continuation.
     */
    private suspend fun awaitStill(
        withCanvas: Boolean,
        chromeCodec: CaptureCodec<Bitmap>?,
    ): FaceStill = suspendCancellableCoroutine { cont ->
        camera.captureFaceStill(withCanvas, chromeCodec) { still ->
            if (cont.isActive) cont.resume(still)
        }
    }

    /**
     * Resolves a still into the photo to process: either the still's own JPEG
     * (upright only when it needs no rotation) or a canvas frame, which is
     * always upright.
     */
    private fun photoOf(
      still: FaceStill,
      path: CapturePath,
      chromeCodec: CaptureCodec<Bitmap>?,
    ): Photo? {
        // A fresh canvas frame is grabbed only on an error or a manual tap;
        // otherwise the still's own canvas is used.
        val grabbedCanvas = if (still.outcome == StillOutcome.TAKEN) {
            still.canvas
        } else if (still.outcome == StillOutcome.ERROR || path == CapturePath.MANUAL) {
            grabCanvas(chromeCodec)
        } else {
            still.canvas
        }
        val choice = choosePhoto(
            path,
            still.outcome,
            path == CapturePath.AUTO &&
                still.bitmap?.let(StillLuma::isDark) == true,
            grabbedCanvas != null,
        )
        // This also runs when choice is null, so a grabbed frame never outlives this call unless
        // it becomes the photo.
        if (choice?.usesCanvas != true) {
            grabbedCanvas?.bitmap?.recycle() // not used — free it now, not at GC
        }
        if (choice == null) return null
        if (!choice.usesCanvas) {
            // A non-canvas choice is taken to come with the still's JPEG and bitmap. If either is
            // null, the NullPointerException reaches run and ends the capture as FAILED.
            val jpeg = still.jpeg!!
            return Photo(
                jpeg,
                still.bitmap!!,
                isUprightJpeg = still.rotationDegrees == 0,
                choice,
                still,
            )
        }
        // A canvas choice is taken to mean the grab succeeded. Otherwise this throws and run
        // reports FAILED.
        val canvas = grabbedCanvas!!
        return Photo(
            canvas.jpeg,
            canvas.bitmap,
            true,
            choice,
            still,
        )
    }

    /** Grabs a canvas still with the chrome codec; null on any failure. */
    private fun grabCanvas(chromeCodec: CaptureCodec<Bitmap>?): CanvasStill? = try {
        camera.canvasStill(chromeCodec)
    } catch (e: Exception) {
        if (SdkLogger.isEnabled) {
            Log.e(
                TAG,
                "[PassiveCaptureRunner] canvas still failed: ${e.message}",
            )
        }
        null
    }

    private fun noPhoto(isAuto: Boolean, path: CapturePath): CaptureEnd {
        // AUTO resumes frame processing. MANUAL shows the camera retry card, and the logged
        // recovery_action mirrors that choice.
        val end = if (path == CapturePath.AUTO) {
            CaptureEnd.NO_PHOTO_RESUME
        } else {
            CaptureEnd.NO_PHOTO_CAMERA_ISSUE
        }
        outputs.log(
            "PHOTO_BLOB_NULL",
            "Camera capture returned no still and no canvas frame",
            mapOf(
                "is_auto" to isAuto,
                "recovery_action" to if (
                    end == CaptureEnd.NO_PHOTO_RESUME
                ) "resume_frame_processing" else "camera_retry_card",
            ),
        )
        return end
    }

    /**
     * The off-main phase: on an auto capture, face detection + crop + pose;
     * on a manual capture, compression of the whole photo (as a still when the
     * JPEG is already upright, otherwise from the upright frame).
     *
     * The diagnostics build starts immediately and overlaps the detection,
     * crop and encode work rather than following them.
     */
    private suspend fun process(
        photo1: Photo,
        diagnosticsInput: CaptureDiagnosticsInput,
        compressor: FaceCaptureCompressor<Bitmap>,
        path: CapturePath,
        isAuto: Boolean,
        segments: List<File>,
    ): CapturedFace<CaptureDiagnostics> = coroutineScope {
        // Inside coroutineScope, a failure in detection or crop cancels this build, and the
        // failure propagates to run.
        val diagnostics = async { CaptureDiagnostics.build(diagnosticsInput) }
        val method = photo1.choice.method
        val processed = when (path) {
            CapturePath.AUTO -> {
                val face = detection.detectOnPhoto(photo1.upright)
                val rect = face?.let {
                    FaceCrop.rect(
                        box = it.boundingBox,
                        imageWidth = photo1.upright.width,
                        imageHeight = photo1.upright.height,
                    )
                }
                // FaceCrop.rect may reject a detected box. That case is treated like no face, and
                // the uncompressed original JPEG is sent.
                if (face == null || rect == null) {
                    // Full upright photo when no face was found.
                    val diagnostics = diagnostics.await()
                    Processed(photo1.jpeg, FaceCropResult.NO_FACE, null, diagnostics)
                } else {
                    val cropped = FaceCrop.crop(photo1.upright, rect)
                    val pose = detection.readPose(photo1.upright, face)
                    val diagnostics = diagnostics.await()
                    // The crop compressor needs the uploaded width and height from diagnostics, so
                    // the build must finish first.
                    val compressed = compressor.compressCrop(
                        cropped,
                        CaptureStill(
                            method,
                            photo1.jpeg.size,
                            diagnostics.uploadedImageWidth,
                            diagnostics.uploadedImageHeight,
                        ),
                    )
                    Processed(
                        compressed.jpeg,
                        FaceCropResult.CROPPED,
                        pose,
                        diagnostics.withCompressor(compressed.compressor),
                    )
                }
            }
            CapturePath.MANUAL -> {
                // An upright JPEG is recompressed from its bytes, with the bitmap supplied lazily.
                // A rotated one is encoded from the upright frame instead.
                val compressed = if (photo1.isUprightJpeg) {
                    compressor.compressStill(photo1.jpeg, "image/jpeg") { photo1.upright }
                } else {
                    compressor.compressFrame(photo1.upright)
                }
                val diagnostics = diagnostics.await().withCompressor(compressed.compressor)
                Processed(compressed.jpeg, null, null, diagnostics)
            }
        }
        CapturedFace(
            isAuto = isAuto,
            faceCrop = processed.faceCrop,
            pose = processed.pose,
            jpeg = processed.jpeg,
            segments = segments,
            facts = processed.diagnostics,
        )
    }

    private fun diagnosticsInput(photo1: Photo): CaptureDiagnosticsInput {
        val delivered = PhotoBlob(photo1.jpeg, photo1.upright)
        val method = photo1.choice.method
        // The still's JPEG is kept as a discarded record only when a canvas frame replaced a dark
        // still.
        val discarded = if (photo1.choice.canvasReason == CanvasReason.DARK) {
            PhotoBlob(
                photo1.still.jpeg!!,
                photo1.still.bitmap,
            )
        } else {
            null
        }
        val discardedReason = photo1.choice.canvasReason
        return CaptureDiagnosticsInput(
            uploaded=delivered, method=method,
            takePhoto=discarded, canvasReason=discardedReason,
            takePhotoError=photo1.still.error?.let { CaptureDiagnostics.errorText(it) },
            track=camera.trackFacts(),
            timing=CaptureTimingMarks(
                cameraReadyAtMs=cameraReadyAtMs(),
                takePhotoStartedAtMs=photo1.still.takePhotoStartedAtMs,
                takePhotoResolvedAtMs=photo1.still.takePhotoResolvedAtMs,
                sincePageLoadMs=SystemClock.elapsedRealtime()-stepStartedAtMs(),
            ),
        )
    }

    /**
     * Binds the codec chosen for this capture, so logging and upload use the same codec as
     * compression.
     */
    private inner class Effects(private val chromeCodec: CaptureCodec<Bitmap>?) :
        CaptureEffects<CaptureDiagnostics> {
        override fun logNoVideo(
            capture: CapturedFace<CaptureDiagnostics>,
        ) = outputs.logNoVideo()

        override fun sendNoFaceEvent(
            capture: CapturedFace<CaptureDiagnostics>,
            retakes: CaptureRetakes,
        ) = outputs.sendNoFace(
            capture.jpeg,
            capture.segments,
            capture.isAuto,
            capture.facts,
            retakes,
            chromeCodec,
        )

        /**
         * Scoring runs on Dispatchers.Default so the flow's wait does not block the caller's
         * thread.
         */
        override suspend fun scoreQuality(jpeg: ByteArray): QualityReading? = withContext(Dispatchers.Default) {
            outputs.score(jpeg)
        }

        override fun retake(reason: RetakeReason) = outputs.retake(reason)

        override suspend fun submit(
            face: CapturedFace<CaptureDiagnostics>,
            pose: CaptureCheck?,
            quality: CaptureCheck?,
            retakes: CaptureRetakes,
        ) {
            // Logged before the upload starts.
            outputs.sendSubmit(
                face.jpeg,
                face.segments,
                face.isAuto,
                face.facts,
                face.faceCrop,
                pose,
                quality,
                retakes,
                chromeCodec,
            )
            // With the default EmptyCoroutineContext, the upload runs in the caller's context. A
            // supplied context can move it to another dispatcher or job.
            withContext(uploadContext) {
                outputs.upload(face, retakes, chromeCodec)
            }
        }
    }

    private companion object {
        const val TAG = "DiditSDK"
    }
}
