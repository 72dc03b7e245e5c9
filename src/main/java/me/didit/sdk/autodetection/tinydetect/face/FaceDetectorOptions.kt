package me.didit.sdk.autodetection.tinydetect.face

/** Options for the face detector. */
class FaceDetectorOptions(
    val minDetectionConfidence: Float = 0.5f,
    val minSuppressionThreshold: Float = 0.3f,
)
