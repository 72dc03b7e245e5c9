package me.didit.sdk.features.document

import android.graphics.Bitmap

/**
 * A document that was selected or captured during the document flow.
 */
data class CapturedDocument(
    /** The document image. */
    val image: Bitmap,
    /** Optional image used for display. */
    val displayImage: Bitmap?,
    /** Optional front-camera frame. */
    val frontCameraImage: Bitmap?,
    /** Recorded video segments. */
    val videoSegments: List<ByteArray>,
    /** Raw capture data. */
    val captureData: ByteArray,
    /** Hash of the captured file. */
    val fileHash: String,
    /** Whether all corners were visible during capture, or null if unknown. */
    val cornersVisible: Boolean? = null,
)
