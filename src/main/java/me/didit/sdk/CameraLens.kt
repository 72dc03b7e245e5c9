package me.didit.sdk

/** Which side of the device a camera faces. */
enum class CameraLens {
    FRONT,
    BACK,
}
