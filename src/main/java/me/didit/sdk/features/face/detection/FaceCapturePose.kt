package me.didit.sdk.features.face.detection

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import me.didit.sdk.autodetection.tinydetect.pose.TinyFacePoseEngine
import me.didit.sdk.core.ml.ModelDownloader
import me.didit.sdk.core.utils.SdkLogger

/**
 * Pose stage of face capture: a TinyFace pose engine that estimates the pose of a detected face
 * on a still bitmap, with the keypoint-only reading as the fallback.
 *
 * The engine loads **asynchronously** via [preload]. [detect] works while the model is still
 * loading. [pose] waits briefly ([MODEL_WAIT_MS]) for the model, then runs it through [guarded];
 * without a model the reading is keypoint-only.
 *
 * Every instance owns its engine, which [release] tears down.
 */
internal class FaceCapturePose {

    /**
     * SupervisorJob keeps one failed load or detection from cancelling the scope and the calls
     * that follow.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var engine: Deferred<GuardedPoseEngine?>? = null

    /**
     * Load the pose head in the background, once per instance. Failure resolves to `null`
     * (keypoint-only).
     */
    fun preload(context: Context) {
        // Only the first call starts a load; later calls share the same deferred until release
        // clears it.
        if (engine == null) engine = scope.async { load(context) }
    }

    private suspend fun load(context: Context): GuardedPoseEngine? {
        val created = TinyFacePoseEngine()
        // The downloader returns its failure (or null); a thrown error counts the same way.
        val failure = try {
            ModelDownloader.initializeWithModel(context, created.model) { files -> created.initialize(files) }
        } catch (e: CancellationException) {
            created.close()
            throw e
        } catch (e: Throwable) {
            e
        }
        if (failure != null) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FaceCapturePose] pose model unavailable: ${failure.message}")
            created.close()
            return null
        }
        return GuardedPoseEngine(created)
    }

    /**
     * Runs [detector] on [photo] off the caller's context and keeps the hit only if it passes the
     * face gate. `null` when nothing passes or the attempt times out.
     */
    suspend fun detect(detector: FaceDetectorEngine, photo: Bitmap): FaceDetectionResult? {
        val hit = withTimeoutOrNull(PHOTO_DETECTION_TIMEOUT_MS) {
            // Detection runs on the IO scope rather than the caller's dispatcher; a timeout gives
            // null.
            scope.async { guarded { detector.detectPhoto(photo) } }.await()
        }
        return hit?.takeIf { FaceGate.isValidDetection(GateFace.of(it), photo.width.toDouble(), photo.height.toDouble()) }
    }

    /**
     * The pose reading for [face] — never null (keypoint-only when the model can't give one).
     * Waits up to [MODEL_WAIT_MS] for the model; inference runs off-main.
     */
    suspend fun pose(photo: Bitmap, face: FaceDetectionResult): FacePoseReading {
        // Null when preload never ran, the load failed, or 1.5 s passed. `this@` is needed because
        // the local val shadows the property.
        val engine = withTimeoutOrNull(MODEL_WAIT_MS) { this@FaceCapturePose.engine?.await() }
        val pose = engine?.let {
            // Inference is CPU-bound, hence Default rather than IO.
            withContext(Dispatchers.Default) { guarded { it.estimate(photo, face) } }
        }
        return facePoseReading(face.keypoints, photo.width, photo.height, pose)
    }

    /**
     * Exception barrier for every detector/pose call: failures are logged and yield `null`, while
     * CancellationException still propagates.
     */
    private inline fun <T> guarded(block: () -> T): T? = try { block() } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FaceCapturePose] ${e.message}"); null }

    /**
     * Step exit: cancel a still-running load and close this instance's engine on the IO scope
     * once it is available.
     */
    fun release() {
        val d = engine ?: return
        // Cleared first so a later preload starts a fresh load.
        engine = null
        d.cancel()
        // release is not suspending, so the await runs on the scope; runCatching absorbs the
        // cancellation thrown by a cancelled load.
        scope.launch { runCatching { d.await() }.getOrNull()?.close() }
    }

    private companion object {
        /** Max wait in ms for the pose model before falling back to the keypoint reading. */
        const val MODEL_WAIT_MS = 1_500L

        /** Timeout in ms for one photo detection attempt. */
        const val PHOTO_DETECTION_TIMEOUT_MS = 3_000L
    }
}
