package me.didit.sdk.features.face.detection

import android.graphics.Bitmap
import java.io.Closeable
import java.io.File
import me.didit.sdk.core.ml.DetectorModel

/** Optional deep face-pose estimator. */
internal interface FacePoseEngine : Closeable {
    /**
     * Defaults to TINY_POSE; an implementation can override it to use another detector model.
     */
    val model: DetectorModel get() = DetectorModel.TINY_POSE

    /** Load the pose network from [modelFiles]. */
    fun initialize(modelFiles: List<File>)

    /** Estimate the head pose from [photo] using the detected [face] box. */
    fun estimate(photo: Bitmap, face: FaceDetectionResult): FacePose?
}
