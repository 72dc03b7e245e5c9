/*
 * Holds one detected face: its box, detector confidence and keypoints.
 */
package me.didit.sdk.features.face.detection

import android.graphics.RectF

internal data class FaceDetectionResult(
    val boundingBox: RectF,
    val confidence: Float,
    val keypoints: List<FaceKeypoint>
)
