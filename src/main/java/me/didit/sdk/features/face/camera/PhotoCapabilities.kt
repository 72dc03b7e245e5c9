package me.didit.sdk.features.face.camera

/** Image width and height ranges for photos. */
internal data class PhotoCapabilities(
    val imageWidth: PhotoRange,
    val imageHeight: PhotoRange,
)
