package me.didit.sdk.features.face.ui

import android.graphics.Bitmap
import java.io.File
import me.didit.sdk.features.face.capture.CaptureCodec
import me.didit.sdk.features.face.capture.CaptureDiagnostics
import me.didit.sdk.features.face.flow.CaptureCheck
import me.didit.sdk.features.face.flow.CaptureRetakes
import me.didit.sdk.features.face.flow.CapturedFace
import me.didit.sdk.features.face.flow.FaceCropResult
import me.didit.sdk.features.face.flow.QualityReading
import me.didit.sdk.features.face.flow.RetakeReason

/**
 * The submission and logging side effects of a capture.
 */
internal interface CaptureOutputs {
    /** Quality scoring for one captured frame. */
    fun score(jpeg: ByteArray): QualityReading?

    /**
     * Reports one retake with the reason it was needed.
     */
    fun retake(reason: RetakeReason)

    /** Prepares the upload at session start. */
    suspend fun prepareUpload()

    /** Uploads the final accepted capture. */
    suspend fun upload(capture: CapturedFace<CaptureDiagnostics>, retakes: CaptureRetakes, codec: CaptureCodec<Bitmap>?)

    /** Submits a capture that has no usable face. */
    fun sendNoFace(photo: ByteArray, segments: List<File>, isAuto: Boolean, diagnostics: CaptureDiagnostics, retakes: CaptureRetakes, codec: CaptureCodec<Bitmap>?)

    /** Submits a photo together with its pose and quality checks. */
    fun sendSubmit(upload: ByteArray, segments: List<File>, isAuto: Boolean, diagnostics: CaptureDiagnostics, faceCrop: FaceCropResult?, pose: CaptureCheck?, quality: CaptureCheck?, retakes: CaptureRetakes, codec: CaptureCodec<Bitmap>?)

    /**
     * error and details are free text. extra adds optional key-value context and defaults to
     * empty, so most calls pass just the two strings.
     */
    fun log(error: String, details: String, extra: Map<String, Any> = emptyMap())

    /** Logs that the capture proceeds without a recording. */
    fun logNoVideo()
}
