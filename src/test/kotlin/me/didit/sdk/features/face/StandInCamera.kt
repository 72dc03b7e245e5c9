package me.didit.sdk.features.face

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.MutableStateFlow
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.face.camera.FaceStreamSession
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Robolectric has no camera: this stands in for the CameraX session of [CameraManager]. Its
 * setup paints the preview at once and streams [frame] (a still the test gives, read for each
 * frame) as the analysis stream would: through the manager's own face-frame path for a face
 * session (whose capture takes the canvas of the latest frame), else to the document frame
 * handler; a document photo is the still itself, whole.
 */
@Implements(CameraManager::class)
class StandInCamera {
    @RealObject lateinit var real: CameraManager

    @Implementation
    fun setupAndStartSession(lifecycleOwner: LifecycleOwner, previewView: PreviewView, onError: (Exception) -> Unit) {
        val session = field("face") as FaceStreamSession?
        session?.setViewSize(previewView.width, previewView.height)
        @Suppress("UNCHECKED_CAST")
        (field("_isFirstFrameReceived") as MutableStateFlow<Boolean>).value = true
        if (frame == null) return onError(IllegalStateException("no stand-in frame"))
        @Suppress("UNCHECKED_CAST")
        (field("_isInitialized") as MutableStateFlow<Boolean>).value = true
        val process = CameraManager::class.java.getDeclaredMethod("processFaceFrame", FaceStreamSession::class.java, ImageProxy::class.java)
            .apply { isAccessible = true }
        Thread {
            for (i in 1..FRAMES) {
                // The still is read for each frame, so a still the test changes is streamed at once.
                val still = frame ?: break
                streamed++
                // Frames are 100 ms apart and their times only grow, across restarts too.
                if (session != null) process.invoke(real, session, Frame(still, streamed * 100_000_000L))
                else if (real.isFrameProcessingEnabled) real.frameHandler?.invoke(
                    still.copy(Bitmap.Config.ARGB_8888, false), SystemClock.uptimeMillis(), still.width.toFloat(), still.height.toFloat(), 0,
                )
                Thread.sleep(10)
            }
        }.start()
    }

    @Implementation
    fun capturePhoto(onCaptured: (Bitmap?, Rect?) -> Unit) {
        val still = frame
        ContextCompat.getMainExecutor(ApplicationProvider.getApplicationContext()).execute {
            onCaptured(still?.copy(Bitmap.Config.ARGB_8888, false), still?.let { Rect(0, 0, it.width, it.height) })
        }
    }

    private fun field(name: String): Any? =
        CameraManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(real)

    /** One RGBA analysis frame holding [still]. */
    private class Frame(private val still: Bitmap, private val timestampNs: Long) : ImageProxy {
        private val bytes = ByteBuffer.allocate(still.byteCount).also { still.copyPixelsToBuffer(it); it.rewind() }
        private var crop = Rect(0, 0, still.width, still.height)
        override fun close() = Unit
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: crop }
        override fun getFormat() = android.graphics.PixelFormat.RGBA_8888
        override fun getHeight() = still.height
        override fun getWidth() = still.width
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
            override fun getRowStride() = still.width * 4
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = bytes
        })
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = timestampNs
            override fun getRotationDegrees() = 0
            override fun getSensorToBufferTransformMatrix() = android.graphics.Matrix()
            override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
        }
        override fun getImage(): android.media.Image? = null
    }

    companion object {
        /** The still every stand-in session streams; null makes the camera fail to start. */
        @Volatile var frame: Bitmap? = null
        /** The frames streamed so far. */
        @Volatile var streamed = 0
        const val FRAMES = 40
    }
}
