/*
 * Contract for a face-detection backend: set up from model files, it reports frame results, frame
 * failures and inference latency through settable callbacks.
 */
package me.didit.sdk.features.face.detection

import android.content.Context
import android.graphics.Bitmap
import java.io.File

// Face-detection backend.
internal interface FaceDetectorEngine {
    var onDetectionResult: ((FaceDetectionResult?, Float, Float) -> Unit)?
    var onFrameFailure: ((FrameFailure, Exception) -> Unit)?
    var onInferenceLatencyMs: ((Float) -> Unit)?
    fun initialize(modelFiles: List<File>, context: Context)
    /**
     * Results come back through onDetectionResult or onFrameFailure, not as a return value.
     */
    fun detectAsync(bitmap: Bitmap, timestampMs: Long, videoWidth: Float, videoHeight: Float, rotationDegrees: Int = 0)
    fun detectPhoto(photo: Bitmap): FaceDetectionResult?
    fun cleanup()
}
