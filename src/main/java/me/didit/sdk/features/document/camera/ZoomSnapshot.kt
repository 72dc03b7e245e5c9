package me.didit.sdk.features.document.camera

import android.graphics.Bitmap

/**
 * A preview frame held over the camera while a zoom or camera change settles.
 * [ZoomSnapshotOverlay] fades it out once [isVisible] turns false.
 */
data class ZoomSnapshot(
    val bitmap: Bitmap,
    val isVisible: Boolean,
)
