package me.didit.sdk.features.face.capture

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import me.didit.sdk.features.face.flow.CaptureCheck
import me.didit.sdk.features.face.flow.FaceCropResult

/**
 * Per-capture diagnostics: facts measured from the uploaded and takePhoto blobs (EXIF and decoded
 * pixels), camera track facts, timing and the compressor outcome.
 *
 * Blob measurement runs on [measureScope]; [build] waits at most [TIME_BOX_MS] and keeps whatever
 * has landed by then. The timeout does not cancel the measurement, so [Measurement] is written from
 * another thread and is backed by a [java.util.concurrent.CopyOnWriteArrayList] with `@Volatile`
 * fields.
 */
internal class CaptureDiagnostics private constructor(
    val method: CaptureMethod,
    private val canvasReason: CanvasReason?,
    private val takePhotoError: String?,
    private val uploaded: BlobFacts,
    private val takePhoto: BlobFacts?,
    private val trackSettings: Map<String, Any?>?,
    private val photoCapabilities: Map<String, Any?>?,
    private val timing: Map<String, Any?>,
    private val compressor: CompressorOutcome?,
    private val errors: List<String>,
) {
    /** Wire shape of the diagnostics payload. */
    fun toWire(
        faceCrop: FaceCropResult?,
        pose: CaptureCheck?,
        quality: CaptureCheck?,
    ): Map<String, Any?> = linkedMapOf(
        "version" to VERSION,
        "method" to method.wire,
        "canvasReason" to canvasReason?.wire,
        "takePhotoError" to takePhotoError,
        "uploaded" to uploaded.toWire(),
        "takePhoto" to takePhoto?.toWire(),
        "trackSettings" to trackSettings,
        // Always sent as null.
        "trackCapabilities" to null,
        "photoCapabilities" to photoCapabilities,
        "timing" to timing,
        "compressor" to compressor?.toWire(),
        "quality" to quality?.toDetails(),
        "pose" to pose?.toDetails(),
        "faceCrop" to faceCrop?.value,
        "errors" to errors,
    )

    /** Measured dimensions of the uploaded image, if it was measured. */
    val uploadedImageWidth: Int?
        get() = uploaded.image?.width

    val uploadedImageHeight: Int?
        get() = uploaded.image?.height

    /** Copy of these diagnostics with [outcome] as the compressor outcome. */
    fun withCompressor(outcome: CompressorOutcome?): CaptureDiagnostics = CaptureDiagnostics(
        method, canvasReason, takePhotoError, uploaded, takePhoto, trackSettings,
        photoCapabilities, timing, outcome, errors,
    )

    companion object {
        const val VERSION = 2

        /** Time box for blob measurement before [build] returns. */
        const val TIME_BOX_MS = 1500L

        private const val ERROR_DETAIL_LENGTH = 80
        /** Cap for camera error text produced by [errorText]. */
        private const val ERROR_TEXT_LENGTH = 160

        // SupervisorJob keeps one failed measurement job from cancelling the shared scope for
        // later builds. Dispatchers.Default keeps JPEG decoding off the caller's thread.
        private val measureScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        /** Type name plus message of a camera error, capped at [ERROR_TEXT_LENGTH]. */
        fun errorText(error: Throwable): String =
            "${error.javaClass.simpleName}: ${error.message}".take(ERROR_TEXT_LENGTH)

        /**
         * Build diagnostics for one capture. Blob facts are measured on [measureScope]; this waits
         * at most [TIME_BOX_MS] and uses whatever facts and errors have landed by then.
         */
        suspend fun build(
            input: CaptureDiagnosticsInput,
            measureImage: (PhotoBlob) -> ImageStats? = ::measureUpright,
        ): CaptureDiagnostics {
            // A fresh Measurement for every build means a job still running after its time box
            // writes only into its own capture's object.
            val measurement = Measurement(CopyOnWriteArrayList())
            val job = measureScope.async {
                measurement.uploaded =
                    blobFacts(input.uploaded, "uploaded", measurement.errors, measureImage)
                // The identity check skips a second measurement when the still photo is the
                // uploaded blob itself, so the same JPEG is not decoded twice; takePhoto then
                // stays null.
                if (input.takePhoto != null && input.takePhoto !== input.uploaded) {
                    measurement.takePhoto =
                        blobFacts(input.takePhoto, "takePhoto", measurement.errors, measureImage)
                }
            }
            // On timeout this only stops waiting. The job keeps running on measureScope, and facts
            // that have not landed yet are left out.
            withTimeoutOrNull(TIME_BOX_MS) { job.join() }
            // toList() takes a snapshot, so errors appended by a late job after this point never
            // reach the built diagnostics.
            return CaptureDiagnostics(
                method = input.method,
                canvasReason = input.canvasReason,
                takePhotoError = input.takePhotoError,
                uploaded = measurement.uploaded ?: BlobFacts.unmeasured(input.uploaded),
                takePhoto = measurement.takePhoto,
                trackSettings = input.track?.trackSettings(),
                photoCapabilities = input.track?.photoCapabilities(),
                timing = linkedMapOf(
                    "cameraReadyToCaptureMs" to elapsedMs(
                        input.timing.cameraReadyAtMs,
                        input.timing.takePhotoStartedAtMs,
                    ),
                    "takePhotoMs" to elapsedMs(
                        input.timing.takePhotoStartedAtMs,
                        input.timing.takePhotoResolvedAtMs,
                    ),
                    "sincePageLoadMs" to input.timing.sincePageLoadMs,
                ),
                compressor = null,
                errors = measurement.errors.toList(),
            )
        }

        private fun blobFacts(
            photo: PhotoBlob,
            label: String,
            errors: MutableList<String>,
            measureImage: (PhotoBlob) -> ImageStats?,
        ) = BlobFacts(
            photo.jpeg.size,
            photo.type,
            safe(errors, "$label.exif") { JpegExif.read(photo.jpeg) },
            safe(errors, "$label.image") { measureImage(photo) },
        )

        // Each fact is guarded on its own, so a failed EXIF read still lets the image measurement
        // run, and the reverse.
        private fun <T> safe(errors: MutableList<String>, label: String, block: () -> T?): T? = try {
            block()
        } catch (error: Exception) {
            recordError(errors, label, error)
        } catch (error: OutOfMemoryError) {
            // the diagnostics go on without these facts when the device can't afford the decode
            recordError(errors, label, error)
        }

        // Returning Nothing? lets this be the value of a catch branch for any T.
        private fun recordError(errors: MutableList<String>, label: String, error: Throwable): Nothing? {
            // Each entry is the label plus at most 80 characters of the error's toString().
            errors += "$label: ${error.toString().take(ERROR_DETAIL_LENGTH)}"
            return null
        }

        // Null when either mark is missing. For example, marks at 1200 and 1450 give 250.
        private fun elapsedMs(from: Long?, to: Long?): Long? =
            if (from != null && to != null) to - from else null

        // A bitmap that is already upright is measured as given and never recycled here.
        private fun measureUpright(photo: PhotoBlob): ImageStats? {
            val upright = photo.upright
            if (upright != null) {
                return ImageStats.measure(upright)
            }
            // This bitmap is decoded here, so this function owns it and must free it.
            val bitmap = decodeUpright(photo.jpeg)
            try {
                return ImageStats.measure(bitmap)
            } finally {
                bitmap.recycle()
            }
        }
    }

    /**
     * Live measurement target of the in-flight [measureScope] job. [CopyOnWriteArrayList]: the job
     * may still append after the time box while [build] copies the list on another thread.
     */
    private class Measurement(
        val errors: MutableList<String>,
    ) {
        // @Volatile: the job thread writes; [build] reads the same instance back after join()
        // or after the time box, on another thread.
        @Volatile var uploaded: BlobFacts? = null
        /**
         * Null when there is no still photo, when it is the uploaded blob, or when it has not
         * landed within the time box.
         */
        @Volatile var takePhoto: BlobFacts? = null
    }
}
