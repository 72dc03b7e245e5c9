/*
 * Uploads a selfie image and optional video segments to the face analyze endpoint as a multipart
 * POST and publishes progress and outcome through a StateFlow of FaceUploadState. uploadFace runs
 * on the IO dispatcher. It checks the session token, attests the payload with App Check and sends
 * it with a challenge retry plus one transport retry. It then maps the reply to Success, Error,
 * ConsentRequired or an arrival check. When the outcome is unclear, checkArrival asks the backend
 * for its last submission, matches it to the Idempotency-Key stored in submissionId and resolves
 * the state from the recorded outcome. submissionId and submissionSession link these paths, and
 * reset clears both.
 */
package me.didit.sdk.features.face

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ProtocolException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.appcheck.AppCheckAttestor
import me.didit.sdk.core.appcheck.AppCheckProvider
import me.didit.sdk.core.appcheck.SelfieAppCheckUpload
import me.didit.sdk.core.appcheck.isChallengeInvalidResponse
import me.didit.sdk.core.appcheck.sendWithChallengeRetry
import me.didit.sdk.core.integrity.CaptureIntegrity
import me.didit.sdk.core.integrity.CaptureKind
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.ApiErrorCodes
import me.didit.sdk.core.network.ConnectionTrouble
import me.didit.sdk.core.network.DeferredBackendSteps
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.network.InsufficientCredits
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.addVerificationHeaders
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.capture.CaptureCodec
import me.didit.sdk.features.face.flow.CaptureRetakes
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.NextStepResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Resubmit-reason string-res IDs keyed by face feedback code. */
internal val FACE_FEEDBACK_STRINGS: Map<String, Int> = mapOf(
    "LOW_FACE_LUMINANCE" to R.string.didit_resubmit_reason_low_face_luminance,
    "HIGH_FACE_LUMINANCE" to R.string.didit_resubmit_reason_high_face_luminance,
    "LOW_FACE_QUALITY" to R.string.didit_resubmit_reason_low_face_quality,
    "HIGH_FACE_OCCLUSION" to R.string.didit_resubmit_reason_high_face_occlusion,
    "NO_FACE_DETECTED" to R.string.didit_resubmit_reason_no_face_detected,
    "LOW_LIVENESS_SCORE" to R.string.didit_resubmit_reason_low_liveness_score,
    "MULTIPLE_FACES_DETECTED" to R.string.didit_resubmit_reason_multiple_faces_detected,
    "AGE_NOT_DETECTED" to R.string.didit_resubmit_reason_age_not_detected,
    "LOW_FACE_MATCH_SIMILARITY" to R.string.didit_resubmit_reason_low_face_match_similarity
)

/**
 * Handles uploading face capture to the backend.
 *
 * Uses [okhttp3.OkHttpClient] directly for the multipart upload, with its own
 * read timeout ([FACE_ANALYZE_TIMEOUT_MS] by default).
 *
 * ## Thread safety
 *
 * Must be called from a coroutine. [uploadFace] switches to [Dispatchers.IO]
 * internally.
 */
internal class FaceUploadManager(
    private val context: Context,
    responseTimeoutMs: Long = FACE_ANALYZE_TIMEOUT_MS,
    private val random: () -> Double = { Math.random() },
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val appCheckAttestor: () -> AppCheckAttestor = { AppCheckProvider.attestor(context) },
) {
    companion object {
        /** Default read timeout (ms) for the analyze request. */
        const val FACE_ANALYZE_TIMEOUT_MS = 25000L

        // Retry tuning for single retry on network-only failures
        private const val RETRY_BASE_DELAY_MS = 1000.0
        /**
         * Jitter is a fraction of the base delay; execute waits base + random() × 20% of base, so
         * 1000 to 1200 ms when random() is in [0, 1).
         */
        private const val RETRY_JITTER = 0.2
        /** Filename of the image part sent to the analyze endpoint. */
        private const val IMAGE_FILENAME = "passive-liveness.jpeg"
        /**
         * Media types for the single image part and for every video part of the multipart body.
         */
        private val JPEG_MEDIA_TYPE = "image/jpeg".toMediaType()
        private val MP4_MEDIA_TYPE = "video/mp4".toMediaType()
    }

    /** Current state of the upload operation. */
    private val _state = MutableStateFlow<FaceUploadState>(FaceUploadState.Idle)

    /** Observable upload state. */
    val state: StateFlow<FaceUploadState> = _state.asStateFlow()
    // Idempotency-Key of the most recently built analyze request. checkArrival only trusts a
    // backend submission whose id equals it.
    private var submissionId: String? = null
    // Session generation captured when uploadFace starts. checkArrival returns early while it is
    // null and throws CancellationException once the SDK generation differs from it.
    private var submissionSession: Long? = null
    // OkHttp's own connection retry is off, so the only transport retry is the one in execute; the
    // read timeout comes from the constructor, and the three interceptors apply to every call on
    // this client.
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(responseTimeoutMs, TimeUnit.MILLISECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .addInterceptor(InsufficientCredits)
        .addInterceptor(ConnectionTrouble)
        .addInterceptor(DeferredBackendSteps)
        .build()

    private val gson = Gson()

    /**
     * Uploads the specimen image to the backend for passive liveness analysis.
     */
    suspend fun uploadFace(
        image: ByteArray,
        segments: List<File>,
        isAuto: Boolean,
        capturePhotoMethod: String,
        retakes: CaptureRetakes,
        eventCodec: CaptureCodec<Bitmap>? = null,
    ) {
        // Sends an upload-error event with the whole capture context. It is handed to
        // handleErrorResponse on the live path, while checkArrival passes a no-op instead, so
        // errors taken from a stored submission are not reported.
        fun reportFailure(failure: UploadFailure) {
            FacePassiveEvents.uploadError(
                image, segments, isAuto, capturePhotoMethod, failure, retakes, eventCodec,
            )
        }
        withContext(Dispatchers.IO) {
            try {
                _state.value = FaceUploadState.Uploading
                // Clears the previous key so a later checkArrival cannot match an older
                // submission, then snapshots the session generation that later checks compare
                // against.
                submissionId = null
                submissionSession = DiditSdk.currentSessionGeneration()

                val sessionToken = ApiClient.sessionToken
                // With no token nothing is sent; setErrorState refreshes the current step before
                // showing the no-session message.
                if (sessionToken == null) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[FaceUploadManager] No session token")
                    }
                    setErrorState(context.getString(R.string.didit_upload_error_no_session))
                    return@withContext
                }

                _state.value = FaceUploadState.Processing
                val url = ApiConfig.url("/v1/face/analyze/")
                // Missing files are dropped, but each kept segment keeps its original list index.
                // For example, [a (missing), b] yields [(1, bytes of b)], so b is still sent as
                // video_1.
                val videoChunks = segments.mapIndexedNotNull { index, file ->
                    file.takeIf { it.exists() }?.let { index to it.readBytes() }
                }
                // Computed once outside the retry block, so every attempt sends the same
                // capture-integrity JSON.
                val captureIntegrity = CaptureIntegrity.json(context, CaptureKind.SELFIE_PASSIVE)

                // Each (status, body) result is tested with isChallengeInvalidResponse. Every run
                // of the block performs a new attestation and creates a new Idempotency-Key.
                val (httpStatus, httpResponseBody) = sendWithChallengeRetry(
                    { (code, body): Pair<Int, String?> -> isChallengeInvalidResponse(code, body) },
                ) {
                    sendAnalyze(
                        sessionToken = sessionToken,
                        image = image,
                        videos = videoChunks,
                        captureIntegrity = captureIntegrity,
                        url = url,
                        isAuto = isAuto,
                    )
                }

                // Any status outside 200..299 goes to handleErrorResponse, which may report the
                // failure, start an arrival check, request consent or set an error.
                if (httpStatus !in 200..299) {
                    handleErrorResponse(httpStatus, httpResponseBody, ::reportFailure)
                    return@withContext
                }

                val responseBody = httpResponseBody
                // A 2xx with an empty body does not prove the step advanced, so the outcome is
                // resolved through the backend's record of the submission.
                if (responseBody.isNullOrBlank()) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[FaceUploadManager] Empty response body")
                    }
                    checkArrival()
                    return@withContext
                }

                val response = gson.fromJson(responseBody, NextStepResponse::class.java)
                // Same reasoning for a body that parses but is flagged invalid.
                if (!response.valid) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[FaceUploadManager] Response invalid")
                    }
                    checkArrival()
                    return@withContext
                }

                // The cached session step data is updated before Success is emitted.
                updateSessionFromResponse(response)
                val nextStep = response.nextStepEnum
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[FaceUploadManager] Upload successful, next step: $nextStep")
                }
                _state.value = FaceUploadState.Success(response)
            } catch (error: CancellationException) {
                // Cancellation, including the session-change exception thrown inside checkArrival,
                // is rethrown so the generic catch below does not turn it into an upload error.
                throw error
            } catch (error: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[FaceUploadManager] Upload failed (${error.javaClass.simpleName})")
                }
                // Every other exception is reported as a transport failure, marked as a timeout
                // when it is an InterruptedIOException, which includes socket timeouts.
                reportFailure(UploadFailure.transport(error is InterruptedIOException))
                // Errors that StepRecovery classifies as connection failures show a retryable
                // connection message without asking the backend. Anything else, such as a JSON
                // parse error, falls through to checkArrival.
                if (StepRecovery.classify(error) ==
                    StepRecovery.PostFailureOutcome.CONNECTION_FAILED
                ) {
                    _state.value = FaceUploadState.Error(
                        message = context.getString(
                            R.string.didit_upload_error_connection_failed
                        ),
                        canRetry = true,
                        nextStep = null,
                    )
                    return@withContext
                }
                checkArrival()
            }
        }
    }

    /** Sends the analyze request with App Check fields; returns the status code and body. */
    private suspend fun sendAnalyze(
        sessionToken: String,
        image: ByteArray,
        videos: List<Pair<Int, ByteArray>>,
        captureIntegrity: String,
        url: String,
        isAuto: Boolean,
    ): Pair<Int, String?> {
        // A new attestor is obtained per call. The App Check payload covers the token, the image
        // and the videos at index 0 and 1, each null when absent.
        val attestor = appCheckAttestor()
        val fields = attestor.attest(
            SelfieAppCheckUpload(
                sessionToken,
                image,
                null,
                videos.firstOrNull { it.first == 0 }?.second,
                videos.firstOrNull { it.first == 1 }?.second,
                captureIntegrity,
            ),
        )
        // Building the request stores a new UUID in submissionId as a side effect, so checkArrival
        // always looks for the key of the most recently built request.
        val builder = Request.Builder()
            .url(url)
            .post(analyzeBody(image, videos, isAuto, captureIntegrity, fields.asFormParts()))
            .addHeader("Session-Token", sessionToken)
            .addHeader(
                "Idempotency-Key",
                UUID.randomUUID().toString().also { submissionId = it },
            )
        val request = DeviceFingerprintTransport.addVerificationHeaders(builder, context).build()
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[FaceUploadManager] Uploading face to $url")
        }
        // use closes the response once the body has been read into a string; a response without a
        // body yields null.
        return execute(request).use { response -> response.code to response.body?.string() }
    }

    /**
     * Build the `multipart/form-data` body for the face analyze endpoint.
     */
    private fun analyzeBody(
        image: ByteArray,
        videos: List<Pair<Int, ByteArray>>,
        isAuto: Boolean,
        captureIntegrity: String,
        appCheckParts: List<Pair<String, String>>,
    ): MultipartBody {
        // Part order: image, the optional auto flag, videos, locale, capture integrity, App Check
        // fields, then the device fingerprint payload.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("image", IMAGE_FILENAME, image.toRequestBody(JPEG_MEDIA_TYPE))
        // Sent only for auto captures; manual captures leave the field out rather than sending
        // false.
        if (isAuto) builder.addFormDataPart("is_photo_auto_captured", "true")
        // Part names follow the kept index, e.g. index 1 becomes part video_1 with filename
        // 1_face.mp4.
        videos.forEach { (index, bytes) ->
            builder.addFormDataPart(
                name = "video_$index",
                filename = "${index}_face.mp4",
                body = bytes.toRequestBody(MP4_MEDIA_TYPE),
            )
        }
        builder.addFormDataPart("locale", DiditSdk.languageCode)
        builder.addFormDataPart("capture_integrity", captureIntegrity)
        appCheckParts.forEach { (name, value) -> builder.addFormDataPart(name, value) }
        DeviceFingerprintTransport.addMultipartPayload(builder, context)
        return builder.build()
    }

    /** Execute a request with a single retry on network-layer failure. */
    private suspend fun execute(request: Request): Response {
        return try {
            okHttpClient.newCall(request).execute()
        } catch (error: IOException) {
            // Don't retry timeouts or protocol errors.
            // Only retry true connection-level failures (DNS, refused, network down).
            if (error is InterruptedIOException || error is ProtocolException) {
                throw error
            }
            if (SdkLogger.isEnabled) {
                Log.i(
                    "DiditSDK",
                    "[FaceUploadManager] Transport failed (${error.javaClass.simpleName}), retrying once",
                )
            }
            // With random() = 0.5 the wait is 0.5 × 200 + 1000 = 1100 ms.
            sleep((random() * (RETRY_JITTER * RETRY_BASE_DELAY_MS) + RETRY_BASE_DELAY_MS).toLong())
            // The retry reuses the same Request and therefore the same Idempotency-Key header. An
            // exception here is not caught and reaches uploadFace's catch.
            okHttpClient.newCall(request).execute()
        }
    }

    /**
     * Checks whether the last submission reached the backend and updates the
     * state from its outcome. Requires a known Idempotency-Key from this instance.
     */
    suspend fun checkArrival() {
        // Returns without work while a loading CheckingArrival is already set, so overlapping
        // calls do not start a second fetch.
        if (_state.value is FaceUploadState.CheckingArrival && _state.value.isLoading) {
            return
        }
        // With no recorded generation, either no upload has started or reset was called, so there
        // is nothing to check.
        val requestGeneration = submissionSession ?: return
        // Checked before and after the suspending fetch, so a result from an old session is never
        // written into state.
        fun requireSession() {
            if (DiditSdk.currentSessionGeneration() != requestGeneration) {
                throw CancellationException("Selfie session changed")
            }
        }
        requireSession()
        // No key means no request was built, for example because attestation failed first, so no
        // submission can be matched and a retryable error is shown.
        if (submissionId == null) {
            _state.value = FaceUploadState.Error(
                context.getString(R.string.didit_face_upload_error),
                canRetry = true,
            )
            return
        }
        _state.value = FaceUploadState.CheckingArrival(isChecking = true)
        val currentStep = StepRecovery.fetchCurrentStep("selfie_receipt")
        requireSession()
        // The last submission counts only if its id equals this instance's key; otherwise
        // submission is null and only the step checks below apply.
        val submission = currentStep
            ?.lastSubmission
            ?.takeIf { submissionId != null && it.id == submissionId }
        // An accepted submission becomes a synthetic valid NextStepResponse built from the fetched
        // step name and status.
        if (currentStep != null &&
            submission?.outcome == "accepted"
        ) {
            _state.value = FaceUploadState.Success(
                NextStepResponse(
                    valid = true,
                    nextStep = currentStep.currentStepName,
                    status = currentStep.status.jsonValue,
                ),
            )
            return
        }
        // A 4xx rejection with a JSON object body is handled like a live error response, with a
        // no-op reporter.
        if (submission != null && submission.outcome == "rejected" &&
            submission.statusCode?.let { it in 400..499 } == true &&
            submission.response?.isJsonObject == true
        ) {
            handleErrorResponse(submission.statusCode!!, submission.response.toString()) { }
            return
        }
        // When the session has moved past the face step, the error is final and carries that step
        // so the caller can move on.
        if (currentStep != null && !currentStep.currentStep.isFaceStep()) {
            _state.value = FaceUploadState.Error(
                context.getString(R.string.didit_face_upload_error),
                canRetry = false,
                nextStep = currentStep.currentStep,
            )
            return
        }
        // A "processing" outcome leaves a non-loading CheckingArrival, which the guard at the top
        // lets through on the next call; "failed", an unmatched submission or a null step gives a
        // retryable error.
        when (submission?.outcome) {
            "failed" -> _state.value = FaceUploadState.Error(
                context.getString(R.string.didit_face_upload_error),
                canRetry = true,
            )
            "processing" -> _state.value = FaceUploadState.CheckingArrival(isChecking = false)
            else -> _state.value = FaceUploadState.Error(
                context.getString(R.string.didit_face_upload_error),
                canRetry = true,
            )
        }
    }

    /** Handles HTTP error responses from the analyze endpoint. */
    private suspend fun handleErrorResponse(
        statusCode: Int,
        responseBody: String?,
        reportFailure: (UploadFailure) -> Unit,
    ) {
        if (SdkLogger.isEnabled) {
            Log.e(
                "DiditSDK",
                "[FaceUploadManager] Upload failed with status: $statusCode",
            )
        }
        // These codes mean the result is not known yet, so the outcome is resolved through
        // checkArrival, and no failure is reported.
        if (ApiErrorCodes.parse(responseBody) in
            setOf("submission_in_progress", "submission_unavailable")
        ) {
            checkArrival()
            return
        }
        // Consent-required moves to ConsentRequired without reporting a failure.
        if (ApiErrorCodes.parse(responseBody) == "biometric_consent_required") {
            _state.value = FaceUploadState.ConsentRequired
            return
        }
        reportFailure(UploadFailure.http(statusCode))
        var errorMessage = context.getString(R.string.didit_face_upload_error)
        var allowRetry = false
        var attemptsRemaining: Int? = null

        // Retry is allowed only when feedback_codes is a non-empty array. The first code picks a
        // localized message, then detail, then the default. For example,
        // {"feedback_codes":["NO_FACE_DETECTED"],"attempts_remaining":2} gives the no-face text,
        // canRetry true and attemptsRemaining 2. A parse exception leaves whatever values were set
        // before it.
        responseBody?.let {
            try {
                val json = JsonParser.parseString(it).asJsonObject
                val feedbackCodes = json.getAsJsonArray("feedback_codes")
                allowRetry = feedbackCodes?.size()?.let { size -> size > 0 } ?: false
                val firstCode = feedbackCodes?.firstOrNull()?.asString
                val detail = json.get("detail")?.asString
                val resId = firstCode?.let { FACE_FEEDBACK_STRINGS[it] }
                // Taken only when the value is a JSON primitive; otherwise it stays null.
                attemptsRemaining = json.get("attempts_remaining")
                    ?.takeIf { j -> j.isJsonPrimitive }?.asInt

                errorMessage = when {
                    resId != null -> context.getString(resId)
                    detail != null -> detail
                    else -> errorMessage
                }
            } catch (_: Exception) {
                // Use default error message
            }
        }
        // For 5xx the parsed message and retry flag are ignored; setErrorState shows the generic
        // message and decides retry from the refreshed step.
        if (statusCode >= 500) {
            setErrorState(context.getString(R.string.didit_face_upload_error))
            return
        }
        if (allowRetry) {
            _state.value = FaceUploadState.Error(
                message = errorMessage,
                canRetry = true,
                nextStep = null,
                attemptsRemaining = attemptsRemaining,
            )
        } else {
            // Non-retryable path: no next step and no attempts count, with the fifth positional
            // argument set to true only here.
            _state.value = FaceUploadState.Error(errorMessage, false, null, null, true)
        }
    }

    /**
     * Refreshes the current step and shows [message]; retry is allowed unless
     * the session has moved off the face step.
     */
    private suspend fun setErrorState(message: String) {
        // A null step still allows retry. For example, null gives canRetry true and nextStep null,
        // while a non-face step gives canRetry false and that step as nextStep.
        val step = StepRecovery.refreshCurrentStepUntilSuccess(
            "face_upload_error",
        )?.currentStep

        val allowRetry = step == null || step.isFaceStep()

        _state.value = FaceUploadState.Error(
            message = message,
            canRetry = allowRetry,
            nextStep = if (allowRetry) null else step,
        )
    }

    /** Surface a retryable error before the backend upload starts. */
    fun requestRetake(message: String, title: String? = null) {
        _state.value = FaceUploadState.Error(
            message = message,
            canRetry = true,
            title = title,
        )
    }

    /** Moves from Idle to Uploading so the status sheet is shown. */
    fun prepareUpload() {
        // Only Idle changes to Uploading; any other current state is left as it is, so calling
        // this during an upload or after an error does nothing.
        _state.compareAndSet(FaceUploadState.Idle, FaceUploadState.Uploading)
    }

    // Also clears the key and session snapshot, so a later checkArrival returns early instead of
    // matching an older submission.
    fun reset() {
        submissionId = null
        submissionSession = null
        _state.value = FaceUploadState.Idle
    }

    /** Whether the status sheet is visible (non-Idle state). */
    fun isShowingStatusSheet(): Boolean {
        // Compares with Idle by equality, so every other state, errors included, keeps the sheet
        // visible.
        return _state.value != FaceUploadState.Idle
    }

    /** Updates the singleton cache with the latest Next Step response. */
    private fun updateSessionFromResponse(response: NextStepResponse) {
        // Does nothing when no step data is cached; otherwise it stores the response applied on
        // top of the cached data.
        val sessionData = DiditSdk.sessionStepData ?: return
        val updated = response.applyTo(sessionData)
        DiditSdk.updateSessionStepData(updated)
    }
}
