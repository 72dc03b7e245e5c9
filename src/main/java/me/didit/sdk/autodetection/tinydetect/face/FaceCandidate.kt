/*
 * Holds one face's score, box extent and keypoint array; implementing TinyBox lets IoU and
 * pixel-box helpers take it.
 */
package me.didit.sdk.autodetection.tinydetect.face

import me.didit.sdk.autodetection.tinydetect.TinyBox

internal class FaceCandidate(
    val score: Float,
    override val xmin: Float,
    override val ymin: Float,
    override val width: Float,
    override val height: Float,
    val keypoints: FloatArray,
) : TinyBox
