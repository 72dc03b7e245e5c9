/*
 * Turns a face detection result into a GateFace: the box position, size and confidence become
 * plain doubles, and the result's keypoints are kept as they are.
 */
package me.didit.sdk.features.face.detection

/** A detected face as plain doubles, built from a [FaceDetectionResult]. */
internal data class GateFace(
    val originX: Double, val originY: Double, val width: Double, val height: Double,
    val score: Double, val keypoints: List<FaceKeypoint>,
) {
    companion object {
        /**
         * The origin comes from the box's left and top edges, the size from its width() and
         * height(), and the score from the result's confidence.
         */
        fun of(result: FaceDetectionResult): GateFace = GateFace(
            originX = result.boundingBox.left.toDouble(),
            originY = result.boundingBox.top.toDouble(),
            width = result.boundingBox.width().toDouble(),
            height = result.boundingBox.height().toDouble(),
            score = result.confidence.toDouble(),
            keypoints = result.keypoints,
        )
    }
}
