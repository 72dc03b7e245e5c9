package me.didit.sdk.features.face.flow

/** Which check asked for the retake. */
internal enum class RetakeReason { NO_FACE, POSE, QUALITY }
