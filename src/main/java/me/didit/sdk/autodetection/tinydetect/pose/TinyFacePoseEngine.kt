/*
 * Adapts an Android bitmap and face detection to TinyPoseModel and returns its head pose. estimate
 * hands over a PosePhoto whose callback copies one pixel row of the requested width at (x, y), so
 * pixels are read only when the model asks for them. initialize and close swap or release the
 * model under a lock, while estimate reads the current model without locking.
 */
package me.didit.sdk.autodetection.tinydetect.pose

import android.graphics.Bitmap
import java.io.File
import me.didit.sdk.autodetection.tinydetect.TinyBoundingBox
import me.didit.sdk.autodetection.tinydetect.TinyDetection
import me.didit.sdk.autodetection.tinydetect.TinyKeypoint
import me.didit.sdk.features.face.detection.FaceDetectionResult
import me.didit.sdk.features.face.detection.FacePose
import me.didit.sdk.features.face.detection.FacePoseEngine

/**
 * Runs the TinyFace head-pose model.
 *
 * [estimate] returns null until [initialize] has loaded a model.
 */
internal class TinyFacePoseEngine : FacePoseEngine {
    /**
     * Volatile so the unsynchronized estimate sees the model most recently set by initialize or
     * close.
     */
    @Volatile private var poseModel: TinyPoseModel? = null

    @Synchronized
    override fun initialize(modelFiles: List<File>) {
        // single() throws unless exactly one file is given; the new model is built before the old
        // one is closed, so a failed load leaves the previous model in place.
        val loaded = TinyPoseModel(modelFiles.single().readBytes())
        poseModel?.close()
        poseModel = loaded
    }

    override fun estimate(photo: Bitmap, face: FaceDetectionResult): FacePose? {
        // Read once so the null check and the call use the same model.
        val model = poseModel ?: return null
        return model.estimate(
            photo = PosePhoto(photo.width, photo.height) { x, y, width, into ->
                photo.getPixels(into, 0, width, x, y, width, 1)
            },
            face = face.toTinyDetection(),
        )
    }

    @Synchronized
    override fun close() {
        poseModel?.close()
        poseModel = null
    }

    /**
     * Categories stay empty, and the bounding box is copied as an origin plus a size taken from
     * the rectangle's edges.
     */
    private fun FaceDetectionResult.toTinyDetection(): TinyDetection = TinyDetection(
        categories = emptyList(),
        keypoints = keypoints.map { TinyKeypoint(it.x, it.y) },
        boundingBox = TinyBoundingBox(
            originX = boundingBox.left,
            originY = boundingBox.top,
            width = boundingBox.width(),
            height = boundingBox.height(),
        ),
    )
}
