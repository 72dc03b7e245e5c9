package me.didit.sdk.features.face

import android.graphics.Bitmap
import android.util.Log
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.DeviceInfo
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.capture.BitmapCaptureCodec
import me.didit.sdk.features.face.capture.CaptureCodec
import me.didit.sdk.features.face.capture.CaptureDiagnostics
import me.didit.sdk.features.face.capture.JsJson
import me.didit.sdk.features.face.capture.decodeUpright
import me.didit.sdk.features.face.flow.CaptureCheck
import me.didit.sdk.features.face.flow.CaptureRetakes
import me.didit.sdk.features.face.flow.FaceCropResult
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType

/**
 * Facade over [EventService] that gives the capture flow one narrow, explicit
 * vocabulary for passive-liveness observability.
 *
 * Callers describe domain facts (an upload happened, a retake was caused by pose)
 * and this object owns the exact wire shape of the event details.
 *
 * Every event is queued on [outbox] and delivered on the [scope] coroutine,
 * decoupled from its origin. File-uploaded events defer JPEG decode and re-encode
 * to [scope], so that work never runs on the producing thread.
 *
 * The channel consumer processes events strictly FIFO and drops only the single
 * event that fails: one bad event never stalls the stream, and the order is kept.
 */
internal object FacePassiveEvents {
	private val gson = Gson()

	/** Upper bound for the `errorDetailsString` payload. */
	private const val ERROR_DETAILS_MAX_LENGTH = 600

	/** Truncated SHA-256 prefix used as the `file_hash` wire value. */
	private const val FILE_HASH_LENGTH = 12

	private const val VIDEO_MIME_TYPE = "video/mp4"

	/** Extra details for a fault recovered by continuing with the photo alone. */
	private val PHOTO_ONLY_RECOVERY = mapOf(
		"recovery_action" to "continue_photo_only",
		"degraded_mode" to "photo_only",
	)

	const val NO_FACE_ERROR_MESSAGE = "capture_no_face_retake"

	/** Runs the deferred dispatch work off every origin thread. */
	private val scope = CoroutineScope(
		SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, throwable ->
			if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FacePassiveEvents] Event dropped: $throwable")
		},
	)

	/** Queue marker that clears the duplicate stamp in order with the events queued before it. */
	private val STEP_START = Outgoing(SessionEventType.LOG, SessionEventComponent.FACE_CAMERA, SessionEventStep.FACE_PASSIVE_LIVENESS, "", emptyMap(), file = null)

	/**
	 * The single consumer is started when the object is first initialised. It drains for the life
	 * of the process, since the channel is never closed here.
	 */
	private val outbox = Channel<Deferred<Outgoing>>(Channel.UNLIMITED).also { channel ->
		scope.launch {
			// FIFO queue drained off the origin threads. The failure is isolated per
			// event: a single throw is logged and skipped, never ending the outer for.
			for (deferred in channel) {
				try {
					val outgoing = deferred.await()
					if (outgoing === STEP_START) lastDelivered = null else deliver(outgoing)
				} catch (error: Exception) {
					if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FacePassiveEvents] Event dropped: $error")
				}
			}
		}
	}

	/** Clears the duplicate-suppression stamp for a new passive-liveness step. */
	fun startStep() {
		// The next content event is then delivered even if it matches the last one from the
		// previous step.
		outbox.trySend(CompletableDeferred(STEP_START))
	}

	// Consecutive events whose payload, step, and device profile are identical
	// collapse to one delivery; reset to null as each new passive-liveness step starts.
	@Volatile private var lastDelivered: Signature? = null

	/**
	 * Submits an event to the deferred dispatch. [featureStep] defaults to the
	 * current feature step.
	 *
	 * [isDiagnostic] marks an event that carries no session content (a timing, a
	 * hardware-selection identifier): it is exempt from duplicate suppression.
	 */
	private fun send(
		eventType: SessionEventType,
		component: SessionEventComponent,
		eventStep: SessionEventStep,
		details: Map<String, Any>,
		featureStep: String = EventService.currentFeatureStep(),
		isDiagnostic: Boolean = false,
	) {
		// The event is already complete, but it still rides the same FIFO as file events. A ready
		// event queued behind a pending image waits for it, so delivery order always matches call
		// order. trySend on an unlimited channel does not fail for capacity.
		outbox.trySend(CompletableDeferred(Outgoing(eventType, component, eventStep, featureStep, details, file = null, isDiagnostic = isDiagnostic)))
	}

	/** Reports a camera failure, boxed into a single `errorDetailsString`. */
	fun cameraError(error: String, errorDetails: String, extra: Map<String, Any> = emptyMap()) {
		send(
			eventType = SessionEventType.LOG,
			component = SessionEventComponent.FACE_CAMERA,
			eventStep = SessionEventStep.FACE_PASSIVE_LIVENESS,
			details = cameraErrorDetails(error, errorDetails, extra),
		)
	}

	/**
	 * The one diagnostic wire format. Builds the boxed `errorDetailsString` value
	 * that every camera event rides, truncated to its wire cap.
	 */
	private fun cameraErrorDetails(error: String, errorDetails: String, extra: Map<String, Any>): Map<String, Any> {
		// Cap the free-form tail only. The context lives in `extra`, a separate map
		// spread after the fixed fields, so it is never truncated.
		val boxed = errorDetails.take(ERROR_DETAILS_MAX_LENGTH).let { if (errorDetails.length > ERROR_DETAILS_MAX_LENGTH) "$it..." else it }
		// Map plus lets a key in extra replace the fixed "error" or "errorDetailsString" entry of
		// the same name.
		return mapOf(
			"error" to error,
			"errorDetailsString" to boxed,
		) + extra
	}

	/** Sends a camera log marked as diagnostic, so it is never suppressed as a duplicate. */
	private fun diagnostic(
		error: String,
		errorDetails: String?,
		extra: Map<String, Any>,
		featureStep: String = EventService.currentFeatureStep(),
	) {
		send(
			eventType = SessionEventType.LOG,
			component = SessionEventComponent.FACE_CAMERA,
			eventStep = SessionEventStep.FACE_PASSIVE_LIVENESS,
			details = cameraErrorDetails(error, errorDetails ?: "", extra),
			featureStep = featureStep,
			isDiagnostic = true,
		)
	}

	/** Reports that the passive-liveness step was rendered. */
	fun stepRendered() {
		EventService.reportStaleCaptureCrash()
		// This event is marked diagnostic, so every render is sent, even a repeat with identical
		// empty details.
		send(
			eventType = SessionEventType.STEP_RENDERED,
			component = SessionEventComponent.PRIMARY_BUTTON,
			eventStep = SessionEventStep.FACE_PASSIVE_LIVENESS,
			details = emptyMap(),
			isDiagnostic = true,
		)
	}

	/** Reports which face detector engine was selected. */
	fun detectorEngineSelected(engineClass: String) {
		// With errorDetails null, errorDetailsString is sent as an empty string. The engine
		// identity travels in extra, so it is never truncated.
		diagnostic(
			error = "DETECTOR_ENGINE_SELECTED",
			errorDetails = null,
			extra = mapOf(
				"detector" to "face",
				"engine_class" to engineClass,
			),
		)
	}

	/** Reports the face detector's inference latency percentiles. */
	fun detectorInferenceLatency(engineClass: String, p50Ms: Float, p95Ms: Float, samples: Int, featureStep: String) {
		diagnostic(
			error = "DETECTOR_INFERENCE_LATENCY",
			errorDetails = null,
			extra = mapOf(
				"detector" to "face",
				"engine_class" to engineClass,
				"p50_ms" to p50Ms,
				"p95_ms" to p95Ms,
				"samples" to samples,
			),
			featureStep = featureStep,
		)
	}

	/** Reports that the camera permission is still not granted after [elapsedMs]. */
	fun permissionPending(elapsedMs: Long) {
		cameraError(
			error = "LIVENESS_CAMERA_PERMISSION_PENDING",
			errorDetails = "no live preview ${elapsedMs}ms after entering the liveness camera, camera permission not granted yet",
		)
	}

	/** Reports that no front camera was found. */
	fun noFrontCamera() {
		cameraError(
			error = "NO_CAMERA_FRONT_FOUND",
			errorDetails = "[PassiveFaceCaptureScreen] no front camera classified, falling back to the back camera list",
		)
	}

	/** Reports the available camera devices as a log event. */
	fun cameraDevices(devicesLog: String) {
		send(
			eventType = SessionEventType.LOG,
			component = SessionEventComponent.FACE_CAMERA,
			eventStep = SessionEventStep.FACE_PASSIVE_LIVENESS,
			details = mapOf("devicesLog" to devicesLog),
		)
	}

	/** Reports an accepted capture upload. */
	fun submit(
		upload: ByteArray,
		segments: List<File>,
		isAuto: Boolean,
		diagnostics: CaptureDiagnostics,
		faceCrop: FaceCropResult?,
		pose: CaptureCheck?,
		quality: CaptureCheck?,
		retakes: CaptureRetakes,
		codec: CaptureCodec<Bitmap>?,
	) {
		sendFileUploaded(upload, segments, retakes, codec) { hash, sizes, retakeDetails ->
			submitDetails(hash, sizes, isAuto, diagnostics, faceCrop, pose, quality, retakeDetails)
		}
	}

	/**
	 * Reports a no-face upload. The frame is sent as the file, and its
	 * `error_message` is [NO_FACE_ERROR_MESSAGE].
	 */
	fun noFace(
		photo: ByteArray,
		segments: List<File>,
		isAuto: Boolean,
		diagnostics: CaptureDiagnostics,
		retakes: CaptureRetakes,
		codec: CaptureCodec<Bitmap>?,
	) {
		sendFileUploaded(photo, segments, retakes, codec) { hash, sizes, retakeDetails ->
			noFaceDetails(hash, sizes, isAuto, diagnostics, retakeDetails)
		}
	}

	/** Reports a failed upload with its own `capture_photo_method` and error. */
	fun uploadError(
		upload: ByteArray,
		segments: List<File>,
		isAuto: Boolean,
		capturePhotoMethod: String,
		failure: UploadFailure,
		retakes: CaptureRetakes,
		codec: CaptureCodec<Bitmap>?,
	) {
		sendFileUploaded(upload, segments, retakes, codec) { hash, sizes, retakeDetails ->
			fileUploadedDetails(hash, sizes, failure.errorMessage, isAuto, capturePhotoMethod, captureDiagnostics = null, retakeDetails)
		}
	}

	/** The full `file_uploaded` details for an accepted capture. */
	fun submitDetails(
		fileHash: String,
		videoSizes: List<Long>,
		isAuto: Boolean,
		diagnostics: CaptureDiagnostics,
		faceCrop: FaceCropResult?,
		pose: CaptureCheck?,
		quality: CaptureCheck?,
		retakeDetails: Map<String, Any>,
	): Map<String, Any> = fileUploadedDetails(
		fileHash,
		videoSizes,
		errorMessage = null,
		isAuto = isAuto,
		capturePhotoMethod = diagnostics.method.wire,
		captureDiagnostics = diagnostics.toWire(faceCrop, pose, quality),
		retakeDetails = retakeDetails,
	)

	/** The full `file_uploaded` details for a no-face upload. */
	fun noFaceDetails(
		fileHash: String,
		videoSizes: List<Long>,
		isAuto: Boolean,
		diagnostics: CaptureDiagnostics,
		retakeDetails: Map<String, Any>,
	): Map<String, Any> = fileUploadedDetails(
		fileHash,
		videoSizes,
		errorMessage = NO_FACE_ERROR_MESSAGE,
		isAuto = isAuto,
		capturePhotoMethod = diagnostics.method.wire,
		captureDiagnostics = diagnostics.toWire(FaceCropResult.NO_FACE, pose = null, quality = null),
		retakeDetails = retakeDetails,
	)

	/** Reports that the screen advanced with the photo alone (no video was recorded). */
	fun noVideoBlobs() {
		cameraError(
			error = "NO_VIDEO_BLOBS",
			errorDetails = "[PassiveFaceCaptureScreen] no video blobs were recorded; continuing with the captured image",
			extra = PHOTO_ONLY_RECOVERY,
		)
	}

	/** Reports a recorder start failure; the video was skipped and the flow continued with photo-only data. */
	fun recorderStartError(error: Throwable) {
		cameraError(
			error = "MEDIA_RECORDER_START_ERROR",
			errorDetails = "Failed to start recorder (mimeType=video/avc): $error",
			extra = PHOTO_ONLY_RECOVERY,
		)
	}

	/** Reports the user tapping back manually on the liveness camera. */
	fun manualAbandon(isCameraReady: Boolean, isLoading: Boolean) {
		cameraError(
			error = "LIVENESS_MANUAL_ABANDON",
			errorDetails = "user tapped back manually, isCameraReady=$isCameraReady, isLoading=$isLoading",
		)
	}

	/** Reports the intro Continue tap before navigating into the camera. */
	fun introContinueClicked(buttonText: String) {
		send(
			eventType = SessionEventType.BUTTON_CLICKED,
			component = SessionEventComponent.PRIMARY_BUTTON,
			eventStep = SessionEventStep.FACE_INTRO,
			details = mapOf(
				"button_type" to "button",
				"button_text" to buttonText,
			),
		)
	}

	/**
	 * Encodes each non-empty retake bucket into the shared `file_uploaded` details.
	 * This is the single producer of those bucket keys, so the wire shape cannot diverge.
	 */
	fun retakeDetails(retakes: CaptureRetakes): Map<String, Any> = buildMap {
		// An empty bucket is omitted rather than sent as an empty list. With no retakes at all the
		// map is empty and adds nothing to the details.
		listOf(
			"quality_retakes" to retakes.quality,
			"pose_retakes" to retakes.pose,
		).forEach { (key, reasons) ->
			if (reasons.isNotEmpty()) put(key, JsJson.wire(reasons))
		}
	}

	/**
	 * SHA-256 of the bytes, truncated to [FILE_HASH_LENGTH]. Identical bytes always
	 * yield the same value.
	 */
	fun fileHash(bytes: ByteArray): String = EventService.sha256Hash(bytes).take(FILE_HASH_LENGTH)

	/**
	 * Builds the shared `file_uploaded` details map. Errors ride `error_message` and
	 * the diagnostics ride `capture_diagnostics`, but only when present, so a key is
	 * never sent with a null value.
	 */
	private fun fileUploadedDetails(
		fileHash: String,
		videoSizes: List<Long>,
		errorMessage: String?,
		isAuto: Boolean,
		capturePhotoMethod: String,
		captureDiagnostics: Map<String, Any?>?,
		retakeDetails: Map<String, Any>,
	): Map<String, Any> {
		val details = buildMap {
			put("file_hash", fileHash)
			put("len_video_blobs", videoSizes.size)
			put("is_submit", true)
			// is_error is true exactly when error_message is present below.
			put("is_error", errorMessage != null)
			put("file_type", "image/jpeg")
			put("is_auto", isAuto)
			put("capture_photo_method", capturePhotoMethod)
			if (errorMessage != null) put("error_message", errorMessage)
			if (captureDiagnostics != null) put("capture_diagnostics", JsJson.wire(captureDiagnostics))
			// Retake keys are added after the fixed fields, so they would replace any fixed key of
			// the same name. The shown producer emits only quality_retakes and pose_retakes.
			putAll(retakeDetails)
			// Video keys appear only when at least one segment exists. video_size is the first
			// segment's size only, and total_videos equals len_video_blobs.
			videoSizes.firstOrNull()?.let { first ->
				put("video_type", VIDEO_MIME_TYPE)
				put("video_size", first)
				put("total_videos", videoSizes.size)
			}
		}
		return details
	}

	/**
	 * Defers the entire `file_uploaded` build (image → details map) to the scope
	 * consumer with the primitives the schema needs.
	 */
	private fun sendFileUploaded(
		image: ByteArray,
		segments: List<File>,
		retakes: CaptureRetakes,
		codec: CaptureCodec<Bitmap>?,
		details: (hash: String, sizes: List<Long>, retakeDetails: Map<String, Any>) -> Map<String, Any>,
	) {
		// Only the segment sizes are read here; the image work is deferred to [scope].
		val videoSizes = segments.map { it.length() }
		val retakeDetails = retakeDetails(retakes)
		// The step is captured at call time. Delivery runs later, when the current feature step
		// may already have moved on.
		val featureStep = EventService.currentFeatureStep()

		// async starts the image work at once on Default, so several images may encode in
		// parallel. The consumer still awaits the deferreds in queue order. A throw from the
		// details lambda fails only this deferred: await rethrows it at the consumer, which drops
		// just this event.
		outbox.trySend(scope.async {
			// A failed decode or encode does not drop the event. It is still sent, with file =
			// null.
			val file = runCatching { eventImage(image, codec ?: BitmapCaptureCodec) }
				.onFailure { if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FacePassiveEvents] Event image failed: $it") }
				.getOrNull()
			Outgoing(
				eventType = SessionEventType.FILE_UPLOADED,
				component = SessionEventComponent.FACE_CAMERA,
				step = SessionEventStep.FACE_PASSIVE_LIVENESS,
				featureStep = featureStep,
				details = details(fileHash(image), videoSizes, retakeDetails),
				file = file,
			)
		})
	}

	/**
	 * Decodes the captured JPEG upright, bounded to a 600 px edge, and re-encodes it
	 * for the event. Only the event copy is downsized.
	 */
	internal fun eventImage(image: ByteArray, codec: CaptureCodec<Bitmap>): ByteArray {
		// Only this event copy is bounded to a 600 px edge; the upload bytes passed in are left as
		// they are.
		val bitmap = decodeUpright(image, minUprightWidth = 600)
		return try {
			EventLogImage(codec).encode(bitmap)
		} finally {
			// The bitmap is recycled in finally, so it is freed even when encoding throws.
			bitmap.recycle()
		}
	}

	/**
	 * An event queued for delivery on [scope]. [isDiagnostic] exempts it from
	 * duplicate suppression.
	 */
	internal class Outgoing(
		val eventType: SessionEventType,
		val component: SessionEventComponent,
		val step: SessionEventStep,
		val featureStep: String,
		val details: Map<String, Any>,
		val file: ByteArray?,
		val isDiagnostic: Boolean = false,
	)

	/** A delivered event's full identity, compared whole rather than hashed. A hash
	 * digest could collide and silently drop a distinct event. */
	private data class Signature(
		val eventType: String,
		val component: String,
		val featureStep: String,
		val step: String,
		val details: String,
		val deviceInfo: String?,
		val fileSize: Int?,
	)

	private suspend fun deliver(outgoing: Outgoing) {
		// Diagnostic events (timings, hardware-selection identifiers) must always
		// be sent; content events must not duplicate.
		val signature = if (outgoing.isDiagnostic) null else Signature(
			outgoing.eventType.value,
			outgoing.component.value,
			outgoing.featureStep,
			outgoing.step.value,
			deviceInfo = DiditSdk.applicationContext?.let { DeviceInfo.current(it).toJson() },
			details = gson.toJson(outgoing.details),
			fileSize = outgoing.file?.size,
		)
		/**
		 * Only the immediately preceding delivered event is compared. An identical event sent
		 * after a different one is delivered again.
		 */
		if (signature != null && signature == lastDelivered) return
		val sent = CompletableDeferred<Boolean>()
		EventService.sendEvent(
			eventType = outgoing.eventType,
			component = outgoing.component,
			step = outgoing.step,
			details = outgoing.details,
			file = outgoing.file,
			featureStep = outgoing.featureStep,
		) { sent.complete(it) }
		// Stamp only after a successful delivery, so a failed send never suppresses a
		// later identical event. The signature covers the device profile and file size
		// too, so a profile change re-sends even an identical payload.
		if (sent.await() && signature != null) lastDelivered = signature
	}
}
