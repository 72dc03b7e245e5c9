package me.didit.sdk.autodetection.ml

import android.graphics.Bitmap
import android.util.Log
import me.didit.sdk.autodetection.tinydetect.TinyImage
import me.didit.sdk.autodetection.tinydetect.jni.TinyDetectEngine
import me.didit.sdk.core.ml.DetectorRuntimeUnavailableException
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.detection.FrameFailure
import java.io.Closeable
import java.nio.ByteBuffer
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hosts one native detector on a single worker thread. At most one stream frame is in flight; a detect call
 * that throws rebuilds the detector through the stored factory, and cleanup releases the detector on the worker.
 *
 * @param tag name given to the worker thread and used in log messages
 * @param requireRuntime run on construction; a throw is reported as [DetectorRuntimeUnavailableException]
 */
internal class TinyEngineHost<D : Closeable>(
    private val tag: String,
    requireRuntime: () -> Unit = { Class.forName(TinyDetectEngine::class.java.name) }
) {
    init {
        try {
            requireRuntime()
        } catch (failure: Throwable) {
            throw DetectorRuntimeUnavailableException(
                "libdidit_tinydetect unavailable: ${failure.message}",
                failure
            )
        }
    }

    // Daemon, so the worker never keeps the process alive.
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, tag).apply { isDaemon = true }
    }

    /** The live detector. Set by load(), replaced on the worker after a detect throw, cleared by cleanup. */
    @Volatile
    private var detector: D? = null

    /** Builds the detector again after a detect throw. */
    @Volatile
    private var factory: (() -> D)? = null

    /** Set before posting a frame, cleared once detection on the worker has finished. */
    private val processing = AtomicBoolean(false)

    /** Once true, posted tasks skip their work. */
    private val closed = AtomicBoolean(false)

    /** Reused RGBA staging buffer for stream frames; grows when a larger frame arrives. */
    private var frame: ByteBuffer = ByteBuffer.allocateDirect(0)

    /** True once a detector is loaded and cleanup has not run. */
    fun isReady(): Boolean = !closed.get() && detector != null

    /** True while a frame is posted and its detection has not finished. */
    fun isBusy(): Boolean = processing.get()

    /** Creates the detector through [create] and keeps the factory for rebuilds. */
    fun load(create: () -> D) {
        // A host cannot be reloaded after cleanup.
        check(!closed.get()) { "$tag already cleaned up" }
        check(detector == null) { "$tag already initialized" }
        detector = create()
        // Stored only after create() succeeds; if create throws, nothing is set and load may be
        // retried.
        factory = create
    }

    /**
     * Copies [bitmap] to an image on the calling thread and detects on the worker. The frame is dropped when the
     * host is closed, not loaded, or already processing another frame.
     */
    fun <R> submit(
        bitmap: Bitmap,
        detect: (D, TinyImage) -> R,
        deliver: (R?, latencyMs: Float) -> Unit,
        fail: ((FrameFailure, Exception) -> Unit)? = null
    ) {
        // Claims the single in-flight slot; a frame that arrives while another is posted is
        // dropped, not queued.
        if (closed.get() || detector == null || !processing.compareAndSet(false, true)) return
        val image = try {
            copyPixels(bitmap)
        } catch (copyFailed: Exception) {
            // Frees the slot, or every later frame would be dropped.
            processing.set(false)
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[$tag] frame copy failed: ${copyFailed.message}")
            fail?.invoke(FrameFailure.FRAME_READ, copyFailed)
            return
        }
        // Taken after the copy, so the reported latency covers queue wait plus detection but not
        // the pixel copy.
        val frameStartNs = System.nanoTime()
        try {
            executor.execute {
                // Cleanup may have run before this task started, so the closed check is repeated on the worker.
                var fault: Exception? = null
                val result =
                    if (closed.get()) null else runDetection(image, detect) { fault = it }
                // Cleared before delivery, so a new frame can be accepted while deliver or fail
                // still runs.
                processing.set(false)
                if (closed.get()) return@execute
                val faulted = fault
                // Without a fail callback, a faulted frame is delivered as a null result.
                if (faulted != null && fail != null) {
                    fail.invoke(FrameFailure.DETECT, faulted)
                } else {
                    deliver(result, (System.nanoTime() - frameStartNs) / 1_000_000f)
                }
            }
        } catch (_: RejectedExecutionException) {
            // The worker has been shut down; free the slot so the flag does not stay set.
            processing.set(false)
        }
    }

    /**
     * Runs one detection; if it throws, the error is reported, the detector is closed and rebuilt, and this
     * frame yields null. Worker thread only.
     */
    private fun <R> runDetection(
        image: TinyImage, detect: (D, TinyImage) -> R, onError: (Exception) -> Unit
    ): R? {
        val current = detector ?: return null
        return try {
            detect(current, image)
        } catch (faulted: Exception) {
            onError(faulted)
            if (SdkLogger.isEnabled) Log.e(
                "DiditSDK", "[$tag] detection error: ${faulted.message}; rebuilding the detector"
            )
            // The failed detector is closed first. If the factory is missing or throws, detector
            // stays null and isReady() turns false.
            current.close()
            detector = try {
                factory?.invoke()
            } catch (rebuildFailed: Exception) {
                if (SdkLogger.isEnabled) Log.e(
                    "DiditSDK", "[$tag] rebuild failed: ${rebuildFailed.message}"
                )
                null
            }
            // This frame yields null even when the rebuild succeeds.
            null
        }
    }

    /**
     * Runs one detection on a still [bitmap]: the copy happens on the calling thread into a fresh buffer, the
     * detection on the worker, and the call blocks until it completes.
     */
    fun <R> detectNow(bitmap: Bitmap, detect: (D, TinyImage) -> R): R? {
        val image = try {
            // A fresh buffer keeps the photo copy out of the shared stream buffer, which a queued
            // stream frame may still be reading.
            toTinyImage(bitmap) { ByteBuffer.allocateDirect(it) }
        } catch (copyFailed: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[$tag] photo copy failed: ${copyFailed.message}")
            return null
        }
        return onWorker { detect(it, image) }
    }

    /** Runs [block] on the worker thread and blocks until it completes there. */
    fun <R> onWorker(block: (D) -> R): R? {
        val task = try {
            executor.submit(Callable {
                // Reads detector on the worker and gives null when closed or not loaded.
                detector?.takeUnless { closed.get() }?.let(block)
            })
        } catch (_: RejectedExecutionException) {
            return null
        }
        return try {
            // Blocks the caller; calling this from the worker thread itself would wait on its own
            // queue forever.
            task.get()
        } catch (executionFailure: ExecutionException) {
            if (SdkLogger.isEnabled) Log.e(
                "DiditSDK", "[$tag] photo detection error: ${executionFailure.cause?.message}"
            )
            null
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that get() consumed.
            Thread.currentThread().interrupt()
            null
        }
    }

    // The buffer is only replaced when too small and never shrinks; a 640x480 frame needs
    // 1,228,800 bytes.
    private fun copyPixels(bitmap: Bitmap): TinyImage = toTinyImage(bitmap) { size ->
        frame.takeIf { it.capacity() >= size }
            ?: ByteBuffer.allocateDirect(size).also { frame = it }
    }

    /** Tightly packed ARGB_8888 bitmaps are copied as RGBA bytes; anything else goes through getPixels. */
    private fun toTinyImage(bitmap: Bitmap, buffer: (Int) -> ByteBuffer): TinyImage =
        if (bitmap.config == Bitmap.Config.ARGB_8888 && bitmap.rowBytes == bitmap.width * 4) {
            buffer(bitmap.width * bitmap.height * 4).let { rgba ->
                rgba.clear()
                bitmap.copyPixelsToBuffer(rgba)
                // Sets limit to the bytes written, so a larger reused buffer exposes only this
                // frame.
                rgba.flip()
                TinyImage.RgbaBuffer(rgba, bitmap.width, bitmap.height)
            }
        } else {
            val pixels = IntArray(bitmap.width * bitmap.height)
            // Stride equals width, so pixels are packed with no gaps.
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            TinyImage.Argb(pixels, bitmap.width, bitmap.height)
        }

    /** Marks the host closed, releases the detector on the worker thread and shuts the worker down. */
    fun cleanup() {
        // Only the first call proceeds; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        val release = Runnable {
            // On the single worker this runs after any queued detection, so the detector is never
            // closed mid-detect.
            detector?.close(); detector = null; factory = null
        }
        try {
            executor.execute(release)
        } catch (_: RejectedExecutionException) {
            // The worker no longer accepts tasks: release here unless a frame is still in flight.
            if (!processing.get()) release.run()
        }
        // Does not wait; queued tasks, including the release, still run.
        executor.shutdown()
    }
}
