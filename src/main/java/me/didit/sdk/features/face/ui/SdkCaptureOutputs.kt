/*
 * Implements CaptureOutputs by passing each effect on to the real SDK parts. Error logs,
 * missing-video notices, and no-face and submit reports go to FacePassiveEvents. Quality scoring
 * goes to E3Quality, and retake prompts and the face upload go to the FaceUploadManager. The held
 * Context is used both for scoring and for turning retake reasons into localized strings. The
 * class keeps no state of its own, and upload and prepareUpload suspend until the manager returns.
 */
package me.didit.sdk.features.face.ui

import android.content.Context
import android.graphics.Bitmap

import java.io.File

import me.didit.sdk.R
import me.didit.sdk.features.face.FacePassiveEvents
import me.didit.sdk.features.face.FaceUploadManager
import me.didit.sdk.features.face.capture.CaptureCodec
import me.didit.sdk.features.face.capture.CaptureDiagnostics
import me.didit.sdk.features.face.flow.CaptureCheck
import me.didit.sdk.features.face.flow.CaptureRetakes
import me.didit.sdk.features.face.flow.CapturedFace
import me.didit.sdk.features.face.flow.FaceCropResult
import me.didit.sdk.features.face.flow.QualityReading
import me.didit.sdk.features.face.flow.RetakeReason
import me.didit.sdk.features.face.quality.E3Quality

/** Real effects wiring [CaptureOutputs] to the upload + diagnostics code. */
internal class SdkCaptureOutputs(
    private val context: Context,
    private val uploadManager: FaceUploadManager,
) : CaptureOutputs {

    /**
     * Passes the error, details and extra map unchanged to the passive-face camera error event.
     */
    override fun log(error: String, details: String, extra: Map<String, Any>) =
        FacePassiveEvents.cameraError(error, details, extra)

    override fun logNoVideo() = FacePassiveEvents.noVideoBlobs()

    /**
     * Forwards every argument to the no-face event, including a codec that may be null.
     */
    override fun sendNoFace(
        photo: ByteArray,
        segments: List<File>,
        isAuto: Boolean,
        diagnostics: CaptureDiagnostics,
        retakes: CaptureRetakes,
        codec: CaptureCodec<Bitmap>?,
    ) = FacePassiveEvents.noFace(photo, segments, isAuto, diagnostics, retakes, codec)

    /**
     * Null when E3Quality yields nothing; otherwise its details and flagged verdict become a
     * QualityReading.
     */
    override fun score(jpeg: ByteArray): QualityReading? =
        E3Quality.captureQuality(context, jpeg)?.let { QualityReading(it.toDetails(), it.flagged) }

    override fun retake(reason: RetakeReason) {
        // Each reason picks a title and a body resource; POSE reuses the face-camera instruction
        // as its body.
        val (titleRes, bodyRes) = when (reason) {
            RetakeReason.NO_FACE -> R.string.didit_face_retake_no_face_title to R.string.didit_face_retake_no_face_description
            RetakeReason.POSE -> R.string.didit_face_retake_pose_title to R.string.didit_face_instruction_face_camera
            RetakeReason.QUALITY -> R.string.didit_face_retake_bad_light_title to R.string.didit_face_retake_bad_light_description
        }
        uploadManager.requestRetake(
            context.getString(bodyRes),
            context.getString(titleRes),
        )
    }

    override fun sendSubmit(
        upload: ByteArray,
        segments: List<File>,
        isAuto: Boolean,
        diagnostics: CaptureDiagnostics,
        faceCrop: FaceCropResult?,
        pose: CaptureCheck?,
        quality: CaptureCheck?,
        retakes: CaptureRetakes,
        codec: CaptureCodec<Bitmap>?,
    ) = FacePassiveEvents.submit(upload, segments, isAuto, diagnostics, faceCrop, pose, quality, retakes, codec)

    override suspend fun upload(
        capture: CapturedFace<CaptureDiagnostics>,
        retakes: CaptureRetakes,
        codec: CaptureCodec<Bitmap>?,
    ) {
        // Only the JPEG, segments, auto flag and the capture method's wire value are taken from
        // the capture.
        uploadManager.uploadFace(
            capture.jpeg,
            capture.segments,
            capture.isAuto,
            capture.facts.method.wire,
            retakes,
            codec,
        )
    }

    override suspend fun prepareUpload() {
        uploadManager.prepareUpload()
    }
}
