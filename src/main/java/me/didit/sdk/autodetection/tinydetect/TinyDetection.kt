/*
 * Groups one detection's categories and keypoints together with its bounding box.
 */
package me.didit.sdk.autodetection.tinydetect

data class TinyDetection(
    val categories: List<TinyCategory>,
    val keypoints: List<TinyKeypoint>,
    val boundingBox: TinyBoundingBox,
)
