package me.didit.sdk.autodetection.tinydetect.face

import java.io.Closeable

import me.didit.sdk.autodetection.tinydetect.TinyDetection
import me.didit.sdk.autodetection.tinydetect.TinyImage
import me.didit.sdk.autodetection.tinydetect.TinyRuntime
import me.didit.sdk.autodetection.tinydetect.jni.TinyDetectEngine

/**
 * Face detector running on the native TinyDetect runtime.
 *
 * Detection and closing are synchronized on the instance.
 */
class TinyFaceDetector(
    model: ByteArray,
    private val options: FaceDetectorOptions = FaceDetectorOptions(),
) : Closeable {
    private val runtime = TinyRuntime(TinyDetectEngine.Kind.FACE, model, stretches = true)

    /**
     * Sharing the lock with close keeps the runtime from being released during a run, and calls to
     * detect on one instance run one at a time.
     */
    @Synchronized
    fun detect(image: TinyImage): List<TinyDetection> = faceDetections(runtime.run(image), options)

    @Synchronized
    override fun close() = runtime.close()
}
