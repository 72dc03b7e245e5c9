/*
 * Carries one still capture's result: optional bitmap and JPEG, rotation, error, canvas still,
 * timings and outcome.
 */
package me.didit.sdk.features.face.camera

import android.graphics.Bitmap

internal class FaceStill(
    val bitmap: Bitmap?,
    val jpeg: ByteArray?,
    val rotationDegrees: Int,
    val error: Throwable?,
    val canvas: CanvasStill?,
    val takePhotoStartedAtMs: Long,
    val takePhotoResolvedAtMs: Long?,
    val outcome: StillOutcome,
)
