package me.didit.sdk.features.face.detection

import android.os.Handler
import android.os.HandlerThread
import android.view.Choreographer

/** [FrameClock] backed by [Choreographer] — display-vsync frames, delivered on a dedicated
 *  worker thread that is started lazily on the first [postFrame]. */
internal class ChoreographerFrameClock : FrameClock {
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Synchronized so two concurrent first calls cannot start two threads.
     */
    @Synchronized
    override fun postFrame(callback: (Long) -> Unit) {
        val h = handler ?: HandlerThread("FaceDetectionLoop").also { thread = it; it.start() }
            .let { Handler(it.looper) }.also { handler = it }
        h.post {
            // Choreographer.getInstance() is per-thread and needs a Looper, so it is fetched
            // inside the posted block, which runs on the worker thread.
            Choreographer.getInstance().postFrameCallback { frameNanos -> callback(frameNanos) }
        }
    }

    @Synchronized
    override fun stop() {
        // Clearing both fields lets a later postFrame start a fresh thread.
        thread?.quitSafely()
        thread = null
        handler = null
    }
}
