package me.didit.sdk.features.face.detection

import android.graphics.Bitmap

import java.io.Closeable

/**
 * Synchronized pose engine that can be closed more than once; estimates after close return null
 * without touching the underlying engine.
 */
internal class GuardedPoseEngine(private val engine: FacePoseEngine) : Closeable {

    private var isClosed = false

    /**
     * Shares the lock with close, so an estimate never overlaps closing the engine.
     */
    @Synchronized
    fun estimate(photo: Bitmap, face: FaceDetectionResult): FacePose? =
        if (isClosed) null else engine.estimate(photo, face)

    @Synchronized
    override fun close() {
        // Repeated closes return here, so engine.close() runs at most once.
        if (isClosed) return
        isClosed = true
        engine.close()
    }
}
