package me.didit.sdk.core.network

import android.os.Build
import android.util.Log
import com.google.gson.Gson
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.CaptureCrashMarker
import me.didit.sdk.core.utils.DeviceInfo
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Session Events reporting service
 * Used to send user interaction events to the backend for analytics
 *
 * Events endpoint accepts multipart/form-data with optional file attachments
 */
object EventService {
    const val MEASURE_NAME = "name"
    // Coroutine scope with SupervisorJob to continue even if one coroutine fails
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()

    // Dedicated OkHttpClient for event requests
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(10L, TimeUnit.SECONDS)
        .writeTimeout(10L, TimeUnit.SECONDS)
        .addInterceptor(DeferredBackendSteps)
        .build()

    // Guards against reporting the same stale capture marker concurrently
    private val staleCrashReportInFlight = AtomicBoolean(false)

    /**
     * Send event to backend (multipart/form-data with optional file)
     */
    fun sendEvent(
        eventType: SessionEventType,
        component: SessionEventComponent,
        step: SessionEventStep,
        details: Map<String, Any?> = emptyMap(),
        file: ByteArray? = null,
        featureStep: String? = null,
        sentAt: Long? = null,
        onResult: ((Boolean) -> Unit)? = null
    ) {
        scope.launch {
            try {
                // Every early exit still calls onResult(false). The stale-crash guard depends on
                // onResult always firing so it can release its flag.
                val sessionId = DiditSdk.getSessionId() ?: run {
                    onResult?.invoke(false)
                    return@launch
                }
                val sessionToken = ApiClient.sessionToken ?: run {
                    onResult?.invoke(false)
                    return@launch
                }
                val context = DiditSdk.applicationContext ?: run {
                    onResult?.invoke(false)
                    return@launch
                }

                // Use provided feature step or fall back to current session step
                val resolvedFeatureStep = featureStep ?: currentFeatureStep()

                // Build multipart request
                val multipart = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("event_type", eventType.value)
                    .addFormDataPart("component", component.value)
                    .addFormDataPart("feature_step", resolvedFeatureStep)
                    .addFormDataPart("step", step.value)

                // Send timestamp in milliseconds
                multipart.addFormDataPart("sent_at", (sentAt ?: System.currentTimeMillis()).toString())

                // Enrich details
                val enrichedDetails = details.toMutableMap()
                // These keys are written after the caller's details, so a caller entry with the
                // same name is overwritten.
                enrichedDetails["integration_type"] = "sdk-android"
                enrichedDetails["sdk_version"] = "4.16.2"
                // All details travel as a single JSON string in one form field.
                multipart.addFormDataPart("details", gson.toJson(enrichedDetails))

                // Device info
                val deviceInfo = DeviceInfo.current(context)
                multipart.addFormDataPart("device_info", deviceInfo.toJson())
                DeviceFingerprintTransport.addMultipartPayload(multipart, context)

                // Add file if present
                file?.let {
                    // The part is always named document.jpg and typed image/jpeg. The caller's
                    // real type travels only in details.file_type.
                    multipart.addFormDataPart(
                        "file",
                        "document.jpg",
                        it.toRequestBody("image/jpeg".toMediaType())
                    )
                }

                val url = ApiConfig.url(ApiConfig.Endpoints.events(sessionId))
                val requestBuilder = Request.Builder()
                    .url(url)
                    .post(multipart.build())
                    .addHeader("Session-Token", sessionToken)
                // The verification headers are added after Session-Token, on the same builder.
                val request = DeviceFingerprintTransport.addVerificationHeaders(requestBuilder, context)
                    .build()

                // Execute request
                val response = okHttpClient.newCall(request).execute()
                // Runs for any HTTP response, including error statuses. Only a thrown exception
                // skips it.
                ConnectionTrouble.answered()
                // Closing first is fine because code and isSuccessful come from the status line,
                // not the body.
                response.close()
                if (SdkLogger.isEnabled) Log.d("DiditSDK", "[EventService] Event sent: ${eventType.value}/${step.value} (${response.code})")
                // A non-2xx status counts as failure here, even though the request completed
                // without an exception.
                onResult?.invoke(response.isSuccessful)

            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[EventService] Failed to send event: ${e.message}")
                onResult?.invoke(false)
            }
        }
    }

    // =========================================================================
    // Convenience Methods
    // =========================================================================

    /**
     * Track button click event
     */
    fun buttonClicked(
        component: SessionEventComponent,
        step: SessionEventStep,
        buttonText: String,
        additionalDetails: Map<String, Any> = emptyMap()
    ) {
        val details = mutableMapOf<String, Any>(
            "button_type" to "button",
            "button_text" to buttonText
        )
        // Extra details are merged last, so they override button_type and button_text.
        details.putAll(additionalDetails)
        sendEvent(SessionEventType.BUTTON_CLICKED, component, step, details)
    }

    /**
     * Track document upload event (from gallery)
     */
    fun documentUploaded(
        isFrontSide: Boolean,
        imageData: ByteArray,
        fileHash: String,
        fileType: String = "image/jpeg"
    ) {
        val step = if (isFrontSide) {
            SessionEventStep.DOCUMENT_UPLOAD_FRONT
        } else {
            SessionEventStep.DOCUMENT_UPLOAD_BACK
        }

        sendEvent(
            eventType = SessionEventType.FILE_UPLOADED,
            component = SessionEventComponent.DOCUMENT_UPLOAD_INPUT,
            step = step,
            details = mapOf(
                "file_hash" to fileHash,
                "is_submit" to false,
                "file_type" to fileType
            ),
            file = imageData
        )
    }

    /**
     * Track document capture event (from camera)
     * Separated from upload for different analytics tracking
     */
    fun documentCaptured(
        isFrontSide: Boolean,
        imageData: ByteArray,
        fileHash: String,
        videoSegmentsCount: Int = 0,
        fileType: String = "image/jpeg",
        step: SessionEventStep? = null,
        isSubmit: Boolean = false,
        additionalDetails: Map<String, Any> = emptyMap()
    ) {
        // An explicit step wins over the front/back choice, and isFrontSide is then ignored.
        val resolvedStep = step ?: if (isFrontSide) {
            SessionEventStep.DOCUMENT_CAPTURE_FRONT
        } else {
            SessionEventStep.DOCUMENT_CAPTURE_BACK
        }

        val details = mutableMapOf<String, Any>(
            "file_hash" to fileHash,
            "len_video_blobs" to videoSegmentsCount,
            "is_submit" to isSubmit,
            "file_type" to fileType
        )
        // Caller details override the defaults above, including file_hash and is_submit.
        details.putAll(additionalDetails)

        sendEvent(
            eventType = SessionEventType.FILE_UPLOADED,
            component = SessionEventComponent.DOCUMENT_CAMERA,
            step = resolvedStep,
            details = details,
            file = imageData
        )
    }

    /**
     * Track POA document upload event
     *
     * @param fileData File data for images (null for PDFs)
     * @param fileHash SHA-256 hash of the file content
     * @param fileType MIME type of the file (e.g., "image/jpeg", "application/pdf")
     */
    fun poaUploaded(fileData: ByteArray?, fileHash: String, fileType: String) {
        sendEvent(
            eventType = SessionEventType.FILE_UPLOADED,
            component = SessionEventComponent.POA_UPLOAD_INPUT,
            step = SessionEventStep.POA_UPLOAD_DOCUMENT,
            details = mapOf(
                "file_hash" to fileHash,
                "is_submit" to false,
                "file_type" to fileType
            ),
            file = if (fileType == "application/pdf") null else fileData
        )
    }

    /**
     * Track capture attempt failed
     */
    fun attemptFailed(
        step: SessionEventStep,
        component: SessionEventComponent,
        error: String,
        additionalDetails: Map<String, Any> = emptyMap()
    ) {
        val details = mutableMapOf<String, Any>(
            "error" to error,
            MEASURE_NAME to "retry_reason"
        )
        // Caller details are merged last and may replace error and name.
        details.putAll(additionalDetails)
        sendEvent(SessionEventType.ATTEMPT_FAILED, component, step, details)
    }

    /**
     * Track step rendered/displayed
     */
    fun stepRendered(step: SessionEventStep) {
        // The stale-crash report and the render event are launched separately on the IO scope, so
        // their arrival order is not fixed.
        reportStaleCaptureCrash()
        sendEvent(
            eventType = SessionEventType.STEP_RENDERED,
            component = SessionEventComponent.PRIMARY_BUTTON,
            step = step
        )
    }

    /**
     * Track step viewed.
     *
     * Called by individual screens at render time. [nodeIndex] and [nodeTotal] are
     * only included when both are set.
     *
     * Sends feature_step from the current event flow step.
     */
    fun stepViewed(screen: String, nodeIndex: Int? = null, nodeTotal: Int? = null) {
        // With no event flow step, nothing is sent and the call returns silently.
        val flow = DiditSdk.getEventFlowStep() ?: return
        val details = mutableMapOf<String, Any>(
            MEASURE_NAME to "step_viewed",
            "screen" to screen,
            "session_step" to flow.sessionStep
        )
        // The node position is added only when both values are present. A lone index or total is
        // dropped.
        if (nodeIndex != null && nodeTotal != null) {
            details["node_index"] = nodeIndex
            details["node_total"] = nodeTotal
        }
        sendEvent(
            eventType = SessionEventType.STEP_RENDERED,
            component = SessionEventComponent.PRIMARY_BUTTON,
            step = SessionEventStep.START_KYC,
            details = details,
            featureStep = flow.featureStep.value
        )
    }

    /**
     * Track camera permission result.
     *
     * Uses component = FACE_CAMERA when [step].value starts with "FACE"; otherwise
     * DOCUMENT_CAMERA.
     */
    fun cameraPermission(granted: Boolean, step: SessionEventStep) {
        // The prefix match is case-sensitive. Any step whose value does not start with "FACE" is
        // treated as a document camera event.
        val component = if (step.value.startsWith("FACE")) {
            SessionEventComponent.FACE_CAMERA
        } else {
            SessionEventComponent.DOCUMENT_CAMERA
        }
        sendEvent(
            eventType = SessionEventType.LOG,
            component = component,
            step = step,
            details = mapOf(MEASURE_NAME to "camera_permission", "granted" to granted)
        )
    }

    /**
     * Track phone delivery failure.
     */
    fun phoneDeliveryFailed(channel: String, reason: String) {
        // additionalDetails is merged after the defaults, so the sent name is
        // "phone_delivery_failed", not "retry_reason".
        attemptFailed(
            step = SessionEventStep.PHONE_ENTER_CODE,
            component = SessionEventComponent.SELECT_CODE_METHOD,
            error = "phone_delivery_failed",
            additionalDetails = mapOf(
                MEASURE_NAME to "phone_delivery_failed",
                "channel" to channel,
                "reason" to reason
            )
        )
    }

    /**
     * Drain a crumb left by a previous process death and surface it as a LOG event so
     * capture crashes leave telemetry. See [CaptureCrashMarker].
     *
     * No-op if the SDK isn't initialised yet or no stale marker exists. A found marker is
     * reported first and cleared only after the events endpoint accepts the request.
     */
    internal fun reportStaleCaptureCrash() {
        try {
            val context = DiditSdk.applicationContext ?: return
            val marker = CaptureCrashMarker.peekStale(context) ?: return
            // Only one stale-marker report may be in flight. The flag is taken after the marker is
            // found, so nothing is locked when there is nothing to send. It is released in
            // onResult or in the catch below. If it were never released, every later stepRendered
            // would skip the report.
            if (!staleCrashReportInFlight.compareAndSet(false, true)) return

            // A marker step that matches no SessionEventStep value falls back to
            // FACE_PASSIVE_LIVENESS, so the report is still sent.
            val step = SessionEventStep.values().find { it.value == marker.step }
                ?: SessionEventStep.FACE_PASSIVE_LIVENESS
            val details = mutableMapOf<String, Any>(
                "error" to "CAPTURE_PROCESS_DEATH",
                "errorDetailsString" to "App process died during capture and restarted",
                "marker_session_origin" to CaptureCrashMarker.sessionOrigin(marker.sessionId, DiditSdk.getSessionId()),
                "elapsed_since_capture_ms" to (System.currentTimeMillis() - marker.armedAtMs),
                "api_level" to Build.VERSION.SDK_INT,
                "device_model" to Build.MODEL
            )
            // Attach the stale marker's session as last-known context; it may differ from
            // the current SDK session.
            val markerSessionId = marker.sessionId
            // Null and empty marker session ids are both left out. marker_session_origin is still
            // always sent.
            if (!markerSessionId.isNullOrEmpty()) {
                details["marker_session_id"] = markerSessionId
            }

            sendEvent(
                eventType = SessionEventType.LOG,
                component = SessionEventComponent.FACE_CAMERA,
                step = step,
                details = details,
                onResult = { success ->
                    if (success) {
                        // The marker is cleared only after the endpoint returns a success status.
                        // On a failed or rejected send it stays, so the next stepRendered retries
                        // the report.
                        CaptureCrashMarker.disarmAttempt(context, marker.attemptId)
                    }
                    staleCrashReportInFlight.set(false)
                }
            )
        } catch (e: Exception) {
            // Releases the guard if building the report throws before sendEvent takes over.
            staleCrashReportInFlight.set(false)
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[EventService] Failed to report stale capture marker: ${e.message}")
        }
    }

    /**
     * Send a LOG event with arbitrary details.
     *
     * Wraps [sendEvent] with `eventType = SessionEventType.LOG`. Use for diagnostic/state
     * telemetry that isn't a FILE_UPLOADED, BUTTON_CLICKED, or ATTEMPT_FAILED event.
     */
    fun log(
        step: SessionEventStep,
        details: Map<String, Any>,
        component: SessionEventComponent = SessionEventComponent.PRIMARY_BUTTON,
        featureStep: String? = null
    ) {
        sendEvent(
            eventType = SessionEventType.LOG,
            component = component,
            step = step,
            details = details,
            featureStep = featureStep
        )
    }

    /**
     * Send a LOG event describing a camera-level error (permission denied, output error, etc.).
     *
     * Automatically stringifies [message] (already-serialized passthrough for String, or
     * Gson dump for other types), then caps at 600 chars.
     */
    fun cameraErrorLog(
        errorType: String,
        step: SessionEventStep,
        component: SessionEventComponent,
        message: Any? = null,
        metadata: Map<String, Any> = emptyMap(),
        featureStep: String? = null
    ) {
        val detailsStr = errorDetailsToString(message)
        val details = mutableMapOf<String, Any>(
            "error" to errorType,
            "errorDetailsString" to detailsStr
        )
        // metadata can overwrite error and errorDetailsString.
        details.putAll(metadata)
        log(step, details, component, featureStep)
    }

    /**
     * Get current feature step string value from session step data.
     * Returns "UNKNOWN" when no current step is available.
     */
    fun currentFeatureStep(): String {
        // The fallback "UNKNOWN" keeps the feature_step form part non-null when no session step is
        // known.
        return DiditSdk.sessionStepData?.currentStep?.value ?: "UNKNOWN"
    }

    /**
     * Track form submission.
     * Used for questionnaire submit, consent accept, etc.
     */
    fun formSubmitted(
        step: SessionEventStep,
        details: Map<String, Any> = emptyMap()
    ) {
        sendEvent(
            eventType = SessionEventType.FORM_SUBMITTED,
            component = SessionEventComponent.PRIMARY_BUTTON,
            step = step,
            details = details
        )
    }

    /**
     * Track questionnaire submission.
     * Wrapper around formSubmitted.
     */
    fun questionnaireSubmitted(
        questionnaireId: String,
        isError: Boolean,
        errorMessage: String? = null
    ) {
        val details = mutableMapOf<String, Any>(
            "questionnaire_id" to questionnaireId,
            "is_error" to isError
        )
        if (errorMessage != null) {
            details["error_message"] = errorMessage
        }
        formSubmitted(
            step = SessionEventStep.QUESTIONNAIRE_VIEW,
            details = details
        )
    }

    /**
     * Helper function to compute SHA-256 hash
     */
    fun sha256Hash(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(data)
        // Each byte becomes two lowercase hex digits, and Byte formatting handles negative values,
        // so -1 gives "ff". A SHA-256 digest is 32 bytes, which makes 64 characters.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Produce a short, safe string for the `errorDetailsString` field on events.
     * - `null` → ""
     * - `String` → passthrough (caller already serialized)
     * - other → Gson dump
     *
     * Capped at 600 chars.
     */
    internal fun errorDetailsToString(errorDetails: Any?): String {
        // Null becomes an empty string rather than "null".
        if (errorDetails == null) return ""
        val rendered = try {
            when (errorDetails) {
                is String -> errorDetails
                else -> gson.toJson(errorDetails)
            }
        } catch (e: Exception) {
            // If Gson cannot serialize the value, toString() is used instead.
            errorDetails.toString()
        }
        // The result is at most 603 characters. For example, a 1000-character dump keeps its first
        // 600 characters and gains "...".
        return if (rendered.length > 600) rendered.take(600) + "..." else rendered
    }
}
