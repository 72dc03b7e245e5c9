package me.didit.sdk.features.face.camera

/** Stores the still JPEG quality per camera. */
internal interface StillQualityStore {
    /**
     * Null means no quality is stored for this camera.
     */
    fun get(cameraId: String): Int?
    fun put(cameraId: String, quality: Int)
}
