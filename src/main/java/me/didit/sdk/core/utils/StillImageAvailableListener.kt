/*
 * Serves as the image reader's callback for one still capture, holding the continuation of the
 * waiting attempt and a shared resumed flag. Every path through onImageAvailable ends in exactly
 * one finishStillCapture call, with either a mirrored bitmap or a failure.
 */
package me.didit.sdk.core.utils

import android.graphics.BitmapFactory
import android.media.Image
import android.media.ImageReader
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation

/**
 * Reads the delivered JPEG, decodes and mirrors it, and finishes the still capture — or reports
 * a failure when:
 *  - no image can be acquired -> NO_IMAGE_DELIVERED.
 *  - the JPEG fails to decode -> IMAGE_DECODE_FAILED.
 */
internal class StillImageAvailableListener(
    private val resumed: AtomicBoolean,
    private val cont: CancellableContinuation<FrontCameraCapture.AttemptOutcome>,
) : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[FrontCameraCapture] onImageAvailable")
        }
        // acquireLatestImage takes the newest queued image and drops older ones, or gives null
        // when none is queued.
        val image: Image? = reader.acquireLatestImage()
        if (image == null) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[FrontCameraCapture] acquireLatestImage returned null")
            }
            finishStillCapture(resumed, cont, FrontCameraCapture.AttemptOutcome(null, FrontCaptureFailure.NO_IMAGE_DELIVERED))
            return
        }
        var bytes: ByteArray? = null
        // Copy the bytes out before closing; the finally returns the image to the reader even if
        // copying throws.
        try {
            // For JPEG output the first plane holds the whole compressed file.
            val plane = image.planes[0]
            val buffer: ByteBuffer = plane.buffer
            val data = ByteArray(buffer.remaining())
            buffer.get(data)
            bytes = data
        } finally {
            image.close()
        }
        // decodeByteArray returns null for data it cannot decode.
        val frame = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (frame == null) {
            val size = bytes?.size ?: 0
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[FrontCameraCapture] JPEG bytes ($size) failed to decode")
            }
            finishStillCapture(resumed, cont, FrontCameraCapture.AttemptOutcome(null, FrontCaptureFailure.IMAGE_DECODE_FAILED))
            return
        }
        // The decoded frame is mirrored before it is handed out.
        finishStillCapture(resumed, cont, FrontCameraCapture.AttemptOutcome(FrontCameraCapture.mirrorBitmap(frame), null))
    }
}
