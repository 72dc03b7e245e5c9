/*
 * Adapts a native face detector to the FaceDetectorEngine callbacks through a TinyEngineHost.
 * initialize reads exactly one model file, unpacking it when it carries the packed suffix, and
 * loads the detector into the host. detectAsync turns each camera frame upright, posts it to the
 * host and maps the first detection back to the original bitmap's axes before calling the latency
 * and result callbacks on the worker thread. detectPhoto runs the same mapping with no rotation
 * and blocks for the answer. After cleanup the host drops any further frames.
 */
package me.didit.sdk.autodetection.ml

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.util.Log
import me.didit.sdk.autodetection.tinydetect.TinyDetection
import me.didit.sdk.autodetection.tinydetect.face.FaceDetectorOptions
import me.didit.sdk.autodetection.tinydetect.face.FaceModelPack
import me.didit.sdk.autodetection.tinydetect.face.TinyFaceDetector
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.detection.FaceDetectionResult
import me.didit.sdk.features.face.detection.FaceDetectorEngine
import me.didit.sdk.features.face.detection.FaceKeypoint
import me.didit.sdk.features.face.detection.FrameFailure
import java.io.File

/**
 * Face detector engine backed by [TinyFaceDetector], hosted on a [TinyEngineHost].
 */
internal class TinyFaceDetectorEngine : FaceDetectorEngine {

    private companion object {
        const val PACKED_SUFFIX = ".bfpk"

        val OPTIONS = FaceDetectorOptions(0.35f)

        // Label for each keypoint index reported by the detector.
        val KEYPOINT_LABELS = listOf(
            "right_eye", "left_eye", "nose_tip", "mouth_center", "right_ear_tragion", "left_ear_tragion"
        )
    }

    private val host = TinyEngineHost<TinyFaceDetector>("TinyFaceDetector")

    override var onDetectionResult: ((FaceDetectionResult?, Float, Float) -> Unit)? = null
    override var onFrameFailure: ((FrameFailure, Exception) -> Unit)? = null
    override var onInferenceLatencyMs: ((Float) -> Unit)? = null

    override fun initialize(modelFiles: List<File>, context: Context) {
        // single() throws unless the list holds exactly one file.
        val file = modelFiles.single()
        val model = file.readBytes().let { bytes ->
            if (file.name.endsWith(PACKED_SUFFIX)) FaceModelPack.unpack(bytes) else bytes
        }
        // The host keeps this lambda as its factory, so a detection that throws rebuilds the
        // detector from the same bytes and options; a second load throws.
        host.load { TinyFaceDetector(model, OPTIONS) }
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[TinyFaceDetector] Initialized from ${file.name}")
    }

    override fun detectAsync(
        bitmap: Bitmap,
        timestampMs: Long,
        videoWidth: Float,
        videoHeight: Float,
        rotationDegrees: Int
    ) {
        // Checking first avoids building a rotated bitmap copy that submit would only drop; submit
        // still repeats the busy check atomically.
        if (!host.isReady() || host.isBusy()) return  // no transform until the host can take a frame

        // Rotate the frame upright before detection.
        val rotation = ((rotationDegrees % 360) + 360) % 360
        // A 90 or 270 degree frame swaps the reported video size, so 640x480 becomes 480x640; a
        // rotation of -90 was normalized to 270 above.
        val (actualVideoWidth, actualVideoHeight) =
            if (rotation == 90 || rotation == 270) videoHeight to videoWidth else videoWidth to videoHeight
        val uprightBitmap = if (rotation == 0) bitmap else Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotation.toFloat()) }, false
        )

        host.submit(
            bitmap = uprightBitmap,
            detect = { faceDetector, image ->
                faceDetector.detect(image).firstOrNull()?.let {
                    // The original bitmap's size is passed so the box is scaled back to
                    // pre-rotation pixels, not to the upright image.
                    toResult(it, image.width, image.height, rotation, bitmap.width, bitmap.height)
                }
            },
            deliver = { result, latencyMs ->
                onInferenceLatencyMs?.invoke(latencyMs)
                onDetectionResult?.invoke(result, actualVideoWidth, actualVideoHeight)
            },
            fail = onFrameFailure
        )
    }

    /**
     * Rotation 0 leaves the box in the detector's pixel coordinates; the result is null when the
     * host is closed or the detection throws.
     */
    override fun detectPhoto(photo: Bitmap): FaceDetectionResult? = host.detectNow(photo) { faceDetector, image ->
        faceDetector.detect(image).firstOrNull()?.let { toResult(it, image.width, image.height, 0, image.width, image.height) }
    }

    /**
     * Maps a detection from the rotated-upright frame to the original bitmap's axes. [uprightWidth]/
     * [uprightHeight] are the dimensions of the image the detector saw.
     */
    private fun toResult(
        detection: TinyDetection,
        uprightWidth: Int,
        uprightHeight: Int,
        rotationDegrees: Int,
        videoWidth: Int,
        videoHeight: Int
    ): FaceDetectionResult {
        val box = detection.boundingBox
        val mapped = if (rotationDegrees == 0) {
            RectF(box.originX, box.originY, box.originX + box.width, box.originY + box.height)
        } else {
            // Box corners are normalized by the upright size, unrotated, then scaled to the
            // original bitmap.
            val (lx, ty) = unrotate(box.originX / uprightWidth, box.originY / uprightHeight, rotationDegrees)
            val (rx, by) = unrotate(
                (box.originX + box.width) / uprightWidth, (box.originY + box.height) / uprightHeight, rotationDegrees
            )
            // Rotation moves which corner is top-left, hence min and max. Example at 90: upright
            // 480x640, box (48,64) size 96x128 gives corners (0.1,0.9) and (0.3,0.7); on a 640x480
            // bitmap that is left 64, top 336, 128 wide, 96 high.
            val minX = minOf(lx, rx)
            val minY = minOf(ty, by)
            val left = (minX * videoWidth).toInt()
            val top = (minY * videoHeight).toInt()
            RectF(
                left.toFloat(),
                top.toFloat(),
                (left + ((maxOf(lx, rx) - minX) * videoWidth).toInt()).toFloat(),
                (top + ((maxOf(ty, by) - minY) * videoHeight).toInt()).toFloat()
            )
        }
        // A detection without categories reports confidence 0.
        val confidence = detection.categories.firstOrNull()?.score ?: 0f
        // Keypoints go through unrotate unscaled, unlike the box; indexes past the six labels get
        // "unknown".
        val keypoints = detection.keypoints.mapIndexed { index, keypoint ->
            val (x, y) = unrotate(keypoint.x, keypoint.y, rotationDegrees)
            FaceKeypoint(x, y, KEYPOINT_LABELS.getOrElse(index) { "unknown" })
        }
        return FaceDetectionResult(mapped, confidence, keypoints)
    }

    /** Inverse of Matrix.postRotate(rotationDegrees) on normalized coords. */
    private fun unrotate(x: Float, y: Float, rotationDegrees: Int): Pair<Float, Float> = when (rotationDegrees) {
        0 -> x to y
        // For example (0.2,0.5) maps back to (0.5,0.8).
        90 -> y to (1f - x)
        180 -> (1f - x) to (1f - y)
        else -> (1f - y) to x
    }

    override fun cleanup() {
        // The host releases the detector on its worker thread and later detectAsync calls stop at
        // the isReady check.
        host.cleanup()
        onDetectionResult = null
        onFrameFailure = null
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[TinyFaceDetector] Cleaned up")
    }
}
