package me.didit.sdk.features.document.camera

import androidx.camera.core.CameraSelector

/**
 * One openable CameraX lens.
 */
data class CameraOption(
    val id: String,
    val label: String,
    val selector: CameraSelector,
    val isFront: Boolean,
    val physicalCameraId: String? = null,
)
