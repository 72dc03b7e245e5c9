package me.didit.sdk.features.face.detection

import android.graphics.Bitmap
import me.didit.sdk.features.face.capture.CaptureCodec
import me.didit.sdk.features.face.flow.CapturePath

/** Capture-phase contract of a face detector.
 *
 *  - [detectOnPhoto]: detects the face on a captured photo.
 *  - [readPose]: reads the pose of a detected face on the photo.
 *  - [chromeJpegCodec]: codec for the capture screen's imagery.
 *  - [capturePath]: which capture path this detector takes.
 *  - [cleanup]: releases the detector.
 *  - [showRecognised]: signals that a face was recognised.
 */
internal interface CapturePhotoDetector {
    /**
     * This suspends, so it may still be running when a caller wants to release the detector.
     */
    suspend fun detectOnPhoto(photo: Bitmap): FaceDetectionResult?

    val capturePath: CapturePath

    val chromeJpegCodec: CaptureCodec<Bitmap>?

    /**
     * Pass the [face] that [detectOnPhoto] returned for this same [photo].
     */
    suspend fun readPose(photo: Bitmap, face: FaceDetectionResult): FacePoseReading

    fun showRecognised()

    /** Releases the detector; call it only after the last [readPose]/[detectOnPhoto] call has returned. */
    fun cleanup()
}
