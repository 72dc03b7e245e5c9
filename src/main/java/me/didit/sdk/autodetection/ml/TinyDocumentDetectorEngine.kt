package me.didit.sdk.autodetection.ml

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.io.File
import me.didit.sdk.autodetection.tinydetect.document.TinyDocumentDetector
import me.didit.sdk.core.ml.DocumentDetectionResult
import me.didit.sdk.core.utils.SdkLogger

/**
 * Document-presence detection backed by the TinyDetect engine — the model is loaded
 * from files and fed from a raw [Bitmap].
 */
internal class TinyDocumentDetectorEngine {

    /** Rotation passed with the last submitted frame. */
    var currentRotation: Int = 0
        /**
         * Frames dropped by detectAsync leave this value unchanged.
         */
        private set

    /**
     * Callback invoked when detection results are available.
     * Parameters: result, videoWidth, videoHeight.
     */
    var onDetectionResult: ((DocumentDetectionResult?, Float, Float) -> Unit)? = null

    /** Callback invoked with each completed inference's latency, in ms. */
    var onInferenceLatencyMs: ((Float) -> Unit)? = null

    private val host = TinyEngineHost<TinyDocumentDetector>("TinyDocumentDetector")

    /**
     * Loads the document-detection model and its metadata from the given files
     * (model first, metadata second).
     */
    fun initialize(modelFiles: List<File>, context: Context) {
        // Order matters: index 0 must be the model and index 1 its metadata. Any other count fails
        // fast with IllegalArgumentException.
        require(modelFiles.size == 2) {
            "expected the document model and its metadata, got ${modelFiles.size} files"
        }
        val modelFile = modelFiles[0]
        val metaFile = modelFiles[1]
        host.load {
            TinyDocumentDetector(
                modelFile.readBytes(),
                metaFile.readBytes(),
            )
        }
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[TinyDocumentDetector] Initialized")
        }
    }

    /**
     * Submits a video frame for async detection. Results arrive via [onDetectionResult].
     * Drops the frame if the detector isn't ready or is still busy.
     */
    fun detectAsync(
        bitmap: Bitmap,
        timestampMs: Long,
        videoWidth: Float,
        videoHeight: Float,
        rotationDegrees: Int,
    ) {
        // Frames are dropped, not queued, while the detector is not ready or a previous frame is
        // still being processed.
        if (!host.isReady() || host.isBusy()) return
        // Remember the rotation this frame was submitted with.
        currentRotation = rotationDegrees
        host.submit(
            bitmap,
            { detector, frame ->
                val detection = detector.detect(frame).firstOrNull()
                    ?: return@submit null
                val box = detection.boundingBox
                // A detection with no categories gets a score of 0.
                val score = detection.categories.firstOrNull()?.score ?: 0f
                val normalized = DocumentDetectionResult(
                    box.originX,
                    box.originY,
                    box.width,
                    box.height,
                    score,
                )
                // Rejects detections whose bbox fills the whole frame.
                if (normalized.coversEntireFrame(videoWidth, videoHeight)) null else normalized
            },
            { result, latencyMs ->
                onInferenceLatencyMs?.invoke(latencyMs)
                // videoWidth and videoHeight are the values captured when this frame was
                // submitted.
                onDetectionResult?.invoke(result, videoWidth, videoHeight)
            },
        )
    }

    fun cleanup() {
        host.cleanup()
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[TinyDocumentDetector] Cleaned up")
        }
    }
}
