package me.didit.sdk.features.document.upload

import android.content.Context
import android.graphics.Bitmap
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.appcheck.AppCheckAttestor
import me.didit.sdk.core.appcheck.AppCheckProvider
import me.didit.sdk.core.appcheck.OcrAppCheckUpload
import me.didit.sdk.core.appcheck.isChallengeInvalidResponse
import me.didit.sdk.core.appcheck.sendWithChallengeRetry
import me.didit.sdk.core.integrity.CaptureIntegrity
import me.didit.sdk.core.integrity.CaptureKind
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.ApiErrorBody
import me.didit.sdk.core.network.ConnectionTrouble
import me.didit.sdk.core.network.DeferredBackendSteps
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.InsufficientCredits
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.UploadFailureMessage
import me.didit.sdk.core.network.addVerificationHeaders
import me.didit.sdk.core.nfc.NfcStepRegistry
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.ErrorMapping
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.review.DataReviewForm
import me.didit.sdk.models.DocumentDataReviewExtracted
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.PendingSubmission
import me.didit.sdk.models.session.SessionCurrentStep
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Manages document upload operations with retry capability.
 *
 * Uploads document images to the Didit API and handles various response states,
 * including password-protected PDFs, wrong document sides, and upload errors.
 *
 * When a POST fails ambiguously (connection lost, server error) the manager
 * converges with the backend's current step before deciding the outcome,
 * instead of surfacing an error the server may never actually have received.
 */
class DocumentUploadManager internal constructor(
    private val context: Context,
    private val appCheckAttestor: () -> AppCheckAttestor = { AppCheckProvider.attestor(context) },
) {
    // State
    private val _uploadStatus = MutableStateFlow<UploadStatusState>(UploadStatusState.Idle)
    val uploadStatus: StateFlow<UploadStatusState> = _uploadStatus.asStateFlow()

    private val _needsPassword = MutableStateFlow(false)
    val needsPassword: StateFlow<Boolean> = _needsPassword.asStateFlow()

    private val _isIncorrectPassword = MutableStateFlow(false)
    val isIncorrectPassword: StateFlow<Boolean> = _isIncorrectPassword.asStateFlow()

    // Last upload parameters for retry
    private var lastUploadParams: UploadParams? = null

    // In-flight OCR submission awaiting outcome reconciliation.
    private var pendingUpload: PendingSubmission? = null

    // In-flight data-review submission awaiting outcome reconciliation.
    private var pendingReview: PendingSubmission? = null

    // Error patterns for password detection
    private val passwordErrorPatterns = listOf(
        "encrypted",
        "password",
        "pdf_password_required",
        "decrypted"
    )

    // Error patterns for document not allowed detection
    // These patterns match the server response for documents not supported for the application
    private val documentNotAllowedPatterns = listOf(
        "DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION",
        "POA_DOCUMENT_NOT_SUPPORTED",
        "POA_DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION"
    )

    // OkHttp client
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)  // 2 minutes
        .writeTimeout(120, TimeUnit.SECONDS)
        .addInterceptor(InsufficientCredits)
        .addInterceptor(ConnectionTrouble)
        .addInterceptor(DeferredBackendSteps)
        .build()

    // This default instance is for parsing; the review request body uses a separate serializer
    // that keeps nulls.
    private val gson = Gson()

    /**
     * Upload a document from data.
     *
     * @param data The image or PDF data
     * @param mimeType The MIME type of the data
     * @param documentType The type of document
     * @param countryCode The issuing country code
     * @param captureMethod How the image was captured
     * @param isBack Whether this is the back side of the document
     * @param password Optional password for encrypted PDFs
     */
    suspend fun uploadDocument(
        data: ByteArray,
        mimeType: String,
        documentType: DocumentType,
        countryCode: String,
        captureMethod: ImageCaptureMethod,
        isBack: Boolean = false,
        password: String? = null,
        sandboxSample: String? = null,
    ) {
        // Store params for retry
        lastUploadParams = UploadParams(
            data = data,
            mimeType = mimeType,
            documentType = documentType,
            countryCode = countryCode,
            captureMethod = captureMethod,
            isBack = isBack,
            password = password,
            frontImageData = null,
            sandboxSample = sandboxSample,
        )

        // Raw data never carries a front-camera image or video segments.
        performUpload(data, mimeType, documentType, countryCode, captureMethod, isBack, password, null, sandboxSample = sandboxSample)
    }

    /**
     * Upload a document from a bitmap (convenience method).
     *
     * Compresses the bitmap before uploading.
     *
     * @param image The document bitmap
     * @param documentType The type of document
     * @param countryCode The issuing country code
     * @param captureMethod How the image was captured
     * @param isBack Whether this is the back side
     * @param frontImage Front camera image
     * @param videoSegments Video recordings for quality analysis (position 0 = front, 1 = back)
     */
    suspend fun uploadDocument(
        image: Bitmap,
        documentType: DocumentType,
        countryCode: String,
        captureMethod: ImageCaptureMethod,
        isBack: Boolean = false,
        frontImage: Bitmap? = null,
        videoSegments: List<ByteArray>? = null
    ) {
        val compressedData = ImageProcessor.prepareForUpload(image, documentType)

        if (compressedData == null) {
            if (SdkLogger.isEnabled) {
                android.util.Log.e("DiditSDK", "[DocumentUploadManager] Failed to prepare image for upload")
            }
            _uploadStatus.value = UploadStatusState.Error(
                message = context.getString(R.string.didit_upload_error_processing_image)
            )
            // lastUploadParams is cleared on this path, so retry() does not resend an earlier
            // upload in place of this image.
            lastUploadParams = null
            return
        }

        // Compress front image separately (always stays JPEG)
        val compressedFrontImage = frontImage?.let { ImageProcessor.compressForFileUpload(it) }

        // Store params for retry
        lastUploadParams = UploadParams(
            data = compressedData,
            mimeType = "image/jpeg",
            documentType = documentType,
            countryCode = countryCode,
            captureMethod = captureMethod,
            isBack = isBack,
            password = null,
            frontImageData = compressedFrontImage,
            videoSegments = videoSegments
        )

        // The bitmap path always sends JPEG and never forwards sandboxSample.
        performUpload(compressedData, "image/jpeg", documentType, countryCode, captureMethod, isBack, null, compressedFrontImage, videoSegments = videoSegments)
    }

    /**
     * Internal upload implementation.
     *
     * @param videoSegments Video recordings for quality analysis (position 0 = front, 1 = back)
     */
    private suspend fun performUpload(
        data: ByteArray,
        mimeType: String,
        documentType: DocumentType,
        countryCode: String,
        captureMethod: ImageCaptureMethod,
        isBack: Boolean,
        password: String?,
        frontImageData: ByteArray?,
        videoSegments: List<ByteArray>? = null,
        sandboxSample: String? = null,
    ) {
        // The whole body runs on IO because the OkHttp call inside sendOcr blocks.
        withContext(Dispatchers.IO) {
            // A previous attempt may have reached the backend without this
            // screen observing its outcome. Ask the backend what actually
            // happened before sending again, so an accepted upload is not
            // sent a second time.
            pendingUpload?.let { pending ->
                recoverAfterAmbiguousFailure(
                    reason = "document_upload_retry",
                    isBack = pending.step == SessionCurrentStep.OCR_BACK,
                    message = context.getString(R.string.didit_upload_error_server),
                )
                // Resolved by convergence: the upload was accepted (now
                // advancing) or the backend judged it. Either way a new
                // POST would decide the document twice.
                val rejection = pendingUpload != null ||
                    _uploadStatus.value !is UploadStatusState.Error ||
                    pending.rejection(DiditSdk.sessionStepData?.lastSubmission) != null
                // The early return fires in three cases. The marker is still set because
                // convergence found the submission blocking a retry. Convergence left a non-Error
                // state (NeedBack, Advanced, DataReview, or Idle for the password prompt). Or the
                // session already holds a persisted rejection for the pending key. A fresh POST is
                // sent only when the marker was cleared, the status is Error and no verdict
                // exists.
                if (rejection) {
                    return@withContext
                }
            }
            // CAMERA_SCAN capture is expected to carry video segments; without
            // them the upload continues photo-only and flags the missing video.
            val videoUnavailable = captureMethod == ImageCaptureMethod.CAMERA_SCAN &&
                videoSegments.isNullOrEmpty()
            if (videoUnavailable) {
                if (SdkLogger.isEnabled) {
                    android.util.Log.e("DiditSDK", "[DocumentUploadManager] No video segments for camera scan, uploading photo only")
                }
                EventService.cameraErrorLog(
                    "NO_VIDEO_BLOBS",
                    me.didit.sdk.models.SessionEventStep.DOCUMENT_QUALITY_CHECK,
                    me.didit.sdk.models.SessionEventComponent.DOCUMENT_CAMERA,
                    "CAMERA_SCAN capture method requires video blobs but none were provided",
                    mapOf(
                        "captureMethod" to captureMethod.value,
                        "documentType" to documentType.code,
                        "countryCode" to countryCode,
                        "hasVideoBlobs" to false,
                        "videoBlobsLength" to 0,
                        "source" to "DocumentUploadManager.performUpload",
                        "recovery_action" to "continue_photo_only"
                    )
                )
            }

            _uploadStatus.value = UploadStatusState.Uploading

            // Get session token
            val sessionToken = ApiClient.sessionToken
            // A missing token returns before any send, so pendingUpload is left as it was.
            if (sessionToken == null) {
                if (SdkLogger.isEnabled) {
                    android.util.Log.e("DiditSDK", "[DocumentUploadManager] No session token available")
                }
                _uploadStatus.value = UploadStatusState.Error(
                    message = context.getString(R.string.didit_upload_error_no_session)
                )
                return@withContext
            }

            try {
                _uploadStatus.value = UploadStatusState.Processing

                // Determine file name based on MIME type
                val fileExtension = when (mimeType) {
                    "application/pdf" -> "document.pdf"
                    "image/png" -> "image.png"
                    "image/webp" -> "image.webp"
                    "image/tiff" -> "image.tiff"
                    else -> "image.jpg"
                }

                // NFC support is sent twice: as the has_device_nfc_support form field and, when
                // true, as the protocols header.
                val hasNfc = NfcStepRegistry.hasDeviceNfcSupport(context)

                // App Check: a challenge-invalid response re-sends the request
                // through the shared helper.
                val (response, responseBody) = sendWithChallengeRetry(
                    isInvalid = { (response, body) -> isChallengeInvalidResponse(response.code, body) },
                    send = {
                        sendOcr(
                            documentType,
                            countryCode,
                            captureMethod,
                            mimeType,
                            hasNfc,
                            password,
                            sandboxSample,
                            videoUnavailable,
                            fileExtension,
                            data,
                            frontImageData,
                            videoSegments,
                            isBack,
                            sessionToken,
                        )
                    },
                )

                if (!response.isSuccessful) {
                    // A definitive 4xx backend judgment ends the retry chain;
                    // server-side failures keep it open so the next attempt
                    // can reconcile against the backend step first.
                    if (response.code < 500) {
                        pendingUpload = null
                        handleErrorResponse(response.code, responseBody, mimeType, password, documentType, countryCode, isBack, captureMethod)
                        return@withContext
                    }

                    // Server-side failure on upload attempt
                    val failureStep = if (!isBack)
                        me.didit.sdk.models.SessionEventStep.DOCUMENT_UPLOAD_FRONT
                    else
                        me.didit.sdk.models.SessionEventStep.DOCUMENT_UPLOAD_BACK
                    val failureComponent = if (captureMethod != ImageCaptureMethod.CAMERA_SCAN)
                        me.didit.sdk.models.SessionEventComponent.DOCUMENT_UPLOAD_INPUT
                    else
                        me.didit.sdk.models.SessionEventComponent.DOCUMENT_CAMERA
                    EventService.attemptFailed(
                        failureStep,
                        failureComponent,
                        UploadFailureMessage.http(response.code, "/v1/kyc/ocr/")
                    )

                    recoverAfterAmbiguousFailure(
                        reason = "document_upload_http_${response.code}",
                        isBack = isBack,
                        message = context.getString(R.string.didit_upload_error_server),
                    )
                    return@withContext
                }

                // A 2xx response with no body is still ambiguous. The marker is kept and the
                // outcome is taken from the backend step.
                if (responseBody.isNullOrBlank()) {
                    if (SdkLogger.isEnabled) {
                        android.util.Log.e("DiditSDK", "[DocumentUploadManager] Empty response body")
                    }
                    recoverAfterAmbiguousFailure(
                        reason = "document_upload_empty_response",
                        isBack = isBack,
                        message = context.getString(R.string.didit_upload_error_invalid_response),
                    )
                    return@withContext
                }

                // Parse response
                val nextStepResponse = gson.fromJson(responseBody, NextStepResponse::class.java)

                // An invalid response also keeps the marker; recovery decides the visible state.
                if (!nextStepResponse.valid) {
                    if (SdkLogger.isEnabled) {
                        android.util.Log.e("DiditSDK", "[DocumentUploadManager] Response invalid")
                    }
                    recoverAfterAmbiguousFailure(
                        reason = "document_upload_invalid_response",
                        isBack = isBack,
                        message = context.getString(R.string.didit_upload_error_validation_failed),
                    )
                    return@withContext
                }

                // The backend judged and accepted this upload: the retry
                // chain ends here.
                pendingUpload = null

                // Update session step data with response
                updateSessionFromResponse(nextStepResponse)

                val nextStep = nextStepResponse.nextStepEnum

                if (SdkLogger.isEnabled) {
                    android.util.Log.i("DiditSDK", "[DocumentUploadManager] Upload successful, next step: $nextStep")
                }

                // A pending data review takes priority over every post-upload
                // step below.
                if (nextStepResponse.dataReviewPending == true) {
                    _uploadStatus.value = UploadStatusState.DataReview(
                        extracted = nextStepResponse.extractedData ?: DocumentDataReviewExtracted()
                    )
                    return@withContext
                }

                // Check for back/front side request
                if (nextStep == SessionCurrentStep.OCR_BACK && !isBack) {
                    // Server wants the back side, but we already uploaded front
                    _uploadStatus.value = UploadStatusState.NeedBack
                    return@withContext
                }

                // Check for wrong document side
                if (nextStep == SessionCurrentStep.OCR_BACK && isBack) {
                    // We uploaded as back, but the server still expects the back side
                    _uploadStatus.value = UploadStatusState.Error(
                        message = context.getString(R.string.didit_upload_wrong_side_detected),
                        isRetryable = true,
                        code = "FRONT_SIDE_UPLOADED_WHEN_BACK_EXPECTED"
                    )
                    return@withContext
                }

                // Success - ready for next step
                _uploadStatus.value = UploadStatusState.Success(nextStepResponse)

            } catch (e: CancellationException) {
                // Never swallow cancellation: the pendingUpload token stays
                // registered, so the next attempt converges with the backend first.
                throw e
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    android.util.Log.e("DiditSDK", "[DocumentUploadManager] Upload failed: ${e.message}")
                }

                // Capture generic failure event
                val failureStep = if (isBack)
                    me.didit.sdk.models.SessionEventStep.DOCUMENT_UPLOAD_BACK
                else
                    me.didit.sdk.models.SessionEventStep.DOCUMENT_UPLOAD_FRONT
                val failureComponent = if (captureMethod == ImageCaptureMethod.CAMERA_SCAN)
                    me.didit.sdk.models.SessionEventComponent.DOCUMENT_CAMERA
                else
                    me.didit.sdk.models.SessionEventComponent.DOCUMENT_UPLOAD_INPUT
                EventService.attemptFailed(
                    failureStep,
                    failureComponent,
                    e.message ?: "Unknown error"
                )

                // A connection failure is reported directly; any other failure
                // may hide an upload the server received, so converge with the
                // backend step instead.
                val recovery = StepRecovery.classify(e)
                // Clearing the marker means the next retry POSTs straight away instead of
                // converging first.
                if (recovery == StepRecovery.PostFailureOutcome.CONNECTION_FAILED) {
                    pendingUpload = null
                    _uploadStatus.value = UploadStatusState.Error(
                        message = context.getString(R.string.didit_upload_error_connection_failed)
                    )
                    return@withContext
                }
                // The marker stays registered here, so the next attempt asks the backend for the
                // step before sending again.
                recoverAfterAmbiguousFailure(
                    reason = "document_upload_exception",
                    isBack = isBack,
                    message = context.getString(R.string.didit_upload_error_unknown),
                )
            }
        }
    }

    /**
     * Build and send the OCR multipart request. Shared by the first pass and the
     * App Check challenge retry; the body is rebuilt per send.
     */
    private suspend fun sendOcr(
        documentType: DocumentType,
        countryCode: String,
        captureMethod: ImageCaptureMethod,
        mimeType: String,
        hasNfc: Boolean,
        password: String?,
        sandboxSample: String?,
        videoUnavailable: Boolean,
        fileExtension: String,
        data: ByteArray,
        frontImageData: ByteArray?,
        videoSegments: List<ByteArray>?,
        isBack: Boolean,
        sessionToken: String,
    ): Pair<Response, String?> {
        // The multipart body is rebuilt on each send rather than reused, so the challenge retry
        // produces a new attestation over the same inputs.
        val bodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("document_type", documentType.code)
            .addFormDataPart("country", countryCode)
            .addFormDataPart("capture_method", captureMethod.value)
            .addFormDataPart("is_photo_auto_captured", "false")
            .addFormDataPart("image_mimetype", mimeType)
            .addFormDataPart("has_device_nfc_support", hasNfc.toString())
            .addFormDataPart("locale", DiditSdk.languageCode)

        // image_password is added only when a password is given; the first PDF attempt omits it.
        password?.let { bodyBuilder.addFormDataPart("image_password", it) }

        // Sandbox flow: forward `sandbox_sample` as a multipart param on
        // POST /v1/kyc/ocr/.
        sandboxSample?.let { bodyBuilder.addFormDataPart("sandbox_sample", it) }

        // Video unavailable for camera scan
        if (videoUnavailable) {
            // The flag is sent only when true; absence means video was expected and provided, or
            // the capture was not a camera scan.
            bodyBuilder.addFormDataPart("video_recording_unavailable", "true")
        }

        bodyBuilder.addFormDataPart(
            "image",
            fileExtension,
            data.toRequestBody(mimeType.toMediaType())
        )

        frontImageData?.let { frontData ->
            bodyBuilder.addFormDataPart(
                "image_front_camera",
                "front_image.jpg",
                frontData.toRequestBody("image/jpeg".toMediaType())
            )
        }

        // Video recordings for frame quality analysis (position 0 = front, 1 = back)
        videoSegments?.forEachIndexed { index, videoData ->
            bodyBuilder.addFormDataPart(
                "video_$index",
                "${index}_document.mp4",
                videoData.toRequestBody("video/mp4".toMediaType())
            )
        }

        // Capture-provenance block for this upload.
        val captureIntegrity = CaptureIntegrity.json(
            context,
            if (captureMethod == ImageCaptureMethod.UPLOAD) {
                // UPLOAD always maps to DOCUMENT_OTHER, whether or not isBack is set; only
                // captured images distinguish front from back.
                CaptureKind.DOCUMENT_OTHER
            } else if (isBack) {
                CaptureKind.DOCUMENT_BACK
            } else {
                CaptureKind.DOCUMENT_FRONT
            },
        )
        // The same captureIntegrity string is attested below, so the sent part and the attested
        // value must come from this single call.
        bodyBuilder.addFormDataPart("capture_integrity", captureIntegrity)

        // Attest this exact multipart part set with App Check.
        val appCheckFields = appCheckAttestor().attest(
            OcrAppCheckUpload(
                sessionToken = sessionToken,
                image = data,
                video0 = videoSegments?.getOrNull(0),
                video1 = videoSegments?.getOrNull(1),
                captureMethod = captureMethod.value,
                videoRecordingUnavailable = videoUnavailable,
                captureIntegrity = captureIntegrity,
            )
        )
        // The App Check fields are appended after the attested parts and are not part of
        // OcrAppCheckUpload. The attestation reads videoSegments index 0 as front and 1 as back,
        // matching the video_0 and video_1 parts.
        appCheckFields.asFormParts().forEach { (name, value) ->
            bodyBuilder.addFormDataPart(name, value)
        }
        // Device fingerprint payload rides this multipart POST.
        DeviceFingerprintTransport.addMultipartPayload(bodyBuilder, context)

        val url = ApiConfig.url("/v1/kyc/ocr/")
        val requestBuilder = Request.Builder()
            .url(url)
            .post(bodyBuilder.build())
            .addHeader("Session-Token", sessionToken)
        // A fresh PendingSubmission is built on every send, including the App Check retry. Its
        // step (OCR_BACK or OCR) is what recoverAfterAmbiguousFailure compares against the
        // backend's current step.
        val submission = PendingSubmission(
            step = if (isBack) SessionCurrentStep.OCR_BACK else SessionCurrentStep.OCR,
        )
        // The key belongs to this submission, and PendingSubmission uses it to match the backend's
        // lastSubmission during convergence.
        requestBuilder.addHeader("Idempotency-Key", submission.key)
        if (hasNfc) {
            // The protocols header is added only when the device reports NFC support.
            requestBuilder.addHeader("X-Didit-Nfc-Protocols", "icao,jpki")
        }
        val request = DeviceFingerprintTransport
            .addVerificationHeaders(requestBuilder, context).build()

        if (SdkLogger.isEnabled) {
            android.util.Log.d("DiditSDK", "[DocumentUploadManager] Uploading document to $url")
        }

        // Register before executing: from here the request may reach the
        // backend, so any outcome below is ambiguous until convergence.
        pendingUpload = submission

        // execute() blocks, which is why callers run this on Dispatchers.IO. The body is read once
        // into a string so the challenge check and the caller can both inspect it.
        val response = okHttpClient.newCall(request).execute()
        return response to response.body?.string()
    }

    /**
     * Recover the screen after an attempt whose outcome the client could not
     * observe.
     *
     * Reads the current step through [StepRecovery.refreshCurrentStepUntilSuccess]
     * and decides the state from what the backend persisted. When that read
     * cannot be obtained, a non-retry error is shown rather than any action
     * that might repeat the attempt.
     */
    private suspend fun recoverAfterAmbiguousFailure(
        reason: String,
        isBack: Boolean,
        message: String,
    ) {
        // A null here means no observation was obtained. pendingUpload is not cleared on this
        // path, so the next performUpload converges again before it may POST.
        val current = StepRecovery.refreshCurrentStepUntilSuccess(reason)
        if (current == null) {
            // No successful observation: never signal a retry action that can
            // duplicate the attempt.
            _uploadStatus.value = UploadStatusState.Error(
                message = context.getString(R.string.didit_upload_error_processing_timeout)
            )
            return
        }

        val pending = pendingUpload
        // Without a marker, the awaited step comes from the caller's side: isBack true expects
        // OCR_BACK, false expects OCR.
        val step = pending?.step ?: if (isBack) {
            SessionCurrentStep.OCR_BACK
        } else {
            SessionCurrentStep.OCR
        }
        // The backend still shows the awaited step and the pending submission
        // blocks a retry.
        val blocksRetry =
            current.currentStep == step && !current.dataReviewPending &&
            pending?.blocksRetry(current.lastSubmission) == true
        // The marker survives only while the backend still sits on the awaited step with no review
        // pending and the submission blocks a retry. Every other outcome ends the chain here.
        if (!blocksRetry) {
            pendingUpload = null
        }

        // Only recompute the verdict from the captured params while the step is
        // still the awaited one; the recomputation reads the submitted password
        // and mime type.
        val definitive = pending?.rejection(current.lastSubmission)
        val params = lastUploadParams

        // The backend judged and persisted the rejection: rebuild the verdict
        // and offer the right action (for example the password prompt)
        // instead of an untargeted retry.
        if (
            current.currentStep == step &&
            !current.dataReviewPending &&
            definitive != null &&
            params != null
        ) {
            // The verdict is rebuilt from lastUploadParams, not from the arguments of this call. A
            // missing status code defaults to 400, which lands in the ErrorMapping branch unless a
            // password or not-allowed pattern matches first.
            handleErrorResponse(
                statusCode = current.lastSubmission?.statusCode ?: 400,
                responseBody = definitive,
                mimeType = params.mimeType,
                password = params.password,
                documentType = params.documentType,
                countryCode = params.countryCode,
                isBack = params.isBack,
                captureMethod = params.captureMethod,
            )
            return
        }

        // A review step is the step actually pending: it owns the verdict
        // surface rather than being bypassed into the step flow.
        if (current.dataReviewPending) {
            _uploadStatus.value = UploadStatusState.DataReview(
                extracted = current.extractedData ?: DocumentDataReviewExtracted()
            )
            return
        }

        // Branch order matters. A blocking submission wins first. Then an accepted submission on
        // the same step gives Advanced(step) even though the step did not move. Otherwise the same
        // step shows the caller's message. A front upload now facing OCR_BACK maps to NeedBack.
        _uploadStatus.value = when {
            blocksRetry -> UploadStatusState.Error(
                message = context.getString(R.string.didit_upload_error_processing_timeout)
            )
            current.currentStep == step &&
                pending?.wasAccepted(current.lastSubmission) == true ->
                UploadStatusState.Advanced(current.currentStep)
            current.currentStep == step -> UploadStatusState.Error(
                message = message
            )
            !isBack && current.currentStep == SessionCurrentStep.OCR_BACK ->
                UploadStatusState.NeedBack
            else -> UploadStatusState.Advanced(current.currentStep)
        }
    }

    /**
     * Handle error response from the API.
     */
    private fun handleErrorResponse(
        statusCode: Int,
        responseBody: String?,
        mimeType: String,
        password: String?,
        documentType: DocumentType,
        countryCode: String,
        isBack: Boolean,
        captureMethod: ImageCaptureMethod
    ) {
        if (SdkLogger.isEnabled) {
            android.util.Log.e("DiditSDK", "[DocumentUploadManager] Upload failed with status: $statusCode")
        }

        // The localized unknown-error text replaces an unreadable body and is then matched against
        // the patterns below.
        val body = ApiErrorBody.uploadMessage(responseBody)
            ?: context.getString(R.string.didit_upload_error_unknown)

        // Check for PDF password error
        val isPasswordError = mimeType == "application/pdf" && isPdfPasswordError(body)
        if (isPasswordError) {
            if (SdkLogger.isEnabled) {
                android.util.Log.i("DiditSDK", "[DocumentUploadManager] Detected PDF password error")
            }
            // The first password prompt comes with no password sent, so it is flagged as incorrect
            // only when a password was already submitted.
            _isIncorrectPassword.value = password != null
        }

        // Check for document not allowed error
        val isDocNotAllowedError = isDocumentNotAllowedError(body)
        if (isDocNotAllowedError) {
            if (SdkLogger.isEnabled) {
                android.util.Log.i("DiditSDK", "[DocumentUploadManager] Detected document not allowed error")
            }
        }

        val failureStep = if (isBack)
            me.didit.sdk.models.SessionEventStep.DOCUMENT_UPLOAD_BACK
        else
            me.didit.sdk.models.SessionEventStep.DOCUMENT_UPLOAD_FRONT
        val failureComponent = if (captureMethod == ImageCaptureMethod.CAMERA_SCAN)
            me.didit.sdk.models.SessionEventComponent.DOCUMENT_CAMERA
        else
            me.didit.sdk.models.SessionEventComponent.DOCUMENT_UPLOAD_INPUT

        // Order: a password error wins over document-not-allowed, and both win over the
        // status-code branches. An encrypted PDF rejected with 403 therefore still shows the
        // password prompt.
        when {
            isPasswordError -> {
                // PDF-specific: ask user for password
                _uploadStatus.value = UploadStatusState.Idle
                _needsPassword.value = true
            }
            isDocNotAllowedError -> {
                // A code that CountryUtils cannot convert is kept as given, and the same code
                // stands in for a missing country name.
                val resolvedAlpha2 = CountryUtils.alpha3ToAlpha2(countryCode) ?: countryCode
                val countryName = CountryUtils.getCountryName(resolvedAlpha2) ?: resolvedAlpha2
                val message = context.getString(
                    R.string.didit_error_document_not_supported,
                    documentType.displayName,
                    countryName
                )
                _uploadStatus.value = UploadStatusState.DocumentNotAllowedError(
                    message = message,
                    documentType = documentType.displayName,
                    countryCode = resolvedAlpha2
                )
                EventService.attemptFailed(failureStep, failureComponent, body)
            }
            // Only 400 carries attemptsRemaining from the raw response body.
            statusCode == 400 -> {
                val errorMessage = ErrorMapping.getErrorMessage(context, body)
                _uploadStatus.value = UploadStatusState.Error(
                    message = errorMessage,
                    code = body,
                    attemptsRemaining = ApiErrorBody.attemptsRemaining(responseBody)
                )
                EventService.attemptFailed(failureStep, failureComponent, body)
            }
            statusCode == 401 || statusCode == 403 -> {
                _uploadStatus.value = UploadStatusState.Error(
                    message = context.getString(R.string.didit_upload_error_unauthorized)
                )
                EventService.attemptFailed(failureStep, failureComponent, body)
            }
            else -> {
                _uploadStatus.value = UploadStatusState.Error(
                    message = ErrorMapping.getErrorMessage(context, body),
                    code = body
                )
                EventService.attemptFailed(failureStep, failureComponent, body)
            }
        }
    }

    /**
     * Check if the error response indicates a PDF password is required.
     */
    private fun isPdfPasswordError(errorBody: String): Boolean {
        val lowercaseBody = errorBody.lowercase()
        // Matching is a case-insensitive substring test. For example, "File is Encrypted"
        // lowercases to contain "encrypted" and counts as a password error.
        return passwordErrorPatterns.any { pattern ->
            lowercaseBody.contains(pattern.lowercase())
        }
    }

    /**
     * Check if the error response indicates the document type is not allowed.
     */
    private fun isDocumentNotAllowedError(errorBody: String): Boolean {
        // The body and each pattern are upper-cased, so "poa_document_not_supported" in any case
        // matches.
        return documentNotAllowedPatterns.any { pattern ->
            errorBody.uppercase().contains(pattern.uppercase())
        }
    }

    /**
     * Retry the last upload attempt.
     */
    suspend fun retry() {
        // With no earlier upload, retry() only returns the status to Idle and sends nothing.
        val params = lastUploadParams ?: run {
            _uploadStatus.value = UploadStatusState.Idle
            return
        }

        performUpload(
            data = params.data,
            mimeType = params.mimeType,
            documentType = params.documentType,
            countryCode = params.countryCode,
            captureMethod = params.captureMethod,
            isBack = params.isBack,
            password = params.password,
            frontImageData = params.frontImageData,
            videoSegments = params.videoSegments,
            sandboxSample = params.sandboxSample,
        )
    }

    /**
     * Retry the upload with a password for encrypted PDF.
     *
     * @param password The PDF password
     */
    suspend fun retryWithPassword(password: String) {
        val params = lastUploadParams ?: run {
            _uploadStatus.value = UploadStatusState.Idle
            return
        }

        // The flags are cleared before the request so a stale prompt does not linger during the
        // upload. The new password is kept in lastUploadParams for later retries and recovery.
        lastUploadParams = params.copy(password = password)
        _needsPassword.value = false
        _isIncorrectPassword.value = false

        performUpload(
            data = params.data,
            mimeType = params.mimeType,
            documentType = params.documentType,
            countryCode = params.countryCode,
            captureMethod = params.captureMethod,
            isBack = params.isBack,
            password = password,
            frontImageData = params.frontImageData,
            videoSegments = params.videoSegments,
            sandboxSample = params.sandboxSample,
        )
    }

    /**
     * Resolve the shared document-upload context before OCR submission.
     *
     * Missing fields mean the OCR upload is not sent.
     */
    fun resolveDocumentContext(
        documentType: DocumentType?,
        countryCode: String?,
        step: me.didit.sdk.models.SessionEventStep,
        component: me.didit.sdk.models.SessionEventComponent =
            me.didit.sdk.models.SessionEventComponent.DOCUMENT_CAMERA,
        source: String,
    ): DocumentUploadContext? {
        // An empty country counts as absent and falls back to countryExpected.
        val data = DiditSdk.sessionStepData
        val resolution = DocumentUploadContext.resolve(
            documentType = documentType,
            countryCode = countryCode,
            sessionDocumentType = data?.documentType,
            sessionCountryCode = data?.country?.takeIf { it.isNotEmpty() }
                ?: data?.countryExpected?.takeIf { it.isNotEmpty() },
        )
        val context = resolution.context

        // A resolved context returns without touching the upload status.
        if (context != null) return context

        val missing = resolution
            .missingFields
            .joinToString(",")
        if (SdkLogger.isEnabled) {
            android.util.Log.e(
                "DiditSDK",
                "[DocumentUploadManager] Missing $missing - cannot upload ($source)"
            )
        }
        EventService.cameraErrorLog(
            "OCR_SUBMIT_MISSING_DOCUMENT_CONTEXT",
            step,
            component,
            "OCR upload has no $missing",
            mapOf("source" to source, "missing_fields" to missing)
        )
        // The status becomes Error only when a required field is missing; the caller then does not
        // send the OCR upload.
        _uploadStatus.value = UploadStatusState.Error(
            message = this.context.getString(R.string.didit_upload_error_unknown)
        )
        return null
    }

    /**
     * Re-present a pending data review from the session step data when the
     * status does not show it yet.
     */
    fun resumeDataReviewIfPending() {
        val data = DiditSdk.sessionStepData ?: return
        if (!data.dataReviewPending) return
        // Re-emitting here would replace a DataReview that already carries a banner, field errors
        // or isSubmitting.
        if (_uploadStatus.value is UploadStatusState.DataReview) return

        _uploadStatus.value = UploadStatusState.DataReview(
            extracted = data.extractedData ?: DocumentDataReviewExtracted()
        )
    }

    /**
     * Submit the data the user verified to `POST /v1/kyc/ocr/data-review/`
     * and advance the flow with the returned response.
     *
     * Failure keeps the user in the review: field-keyed validation errors are
     * shown per field, other failures as a banner message.
     */
    suspend fun submitDataReview(corrections: Map<String, Any?> = emptyMap()): Unit = withContext(Dispatchers.IO) {
        val review = _uploadStatus.value as? UploadStatusState.DataReview ?: return@withContext
        if (review.isSubmitting) return@withContext
        val extracted = review.extracted

        val sessionToken = ApiClient.sessionToken
        if (sessionToken == null) {
            if (SdkLogger.isEnabled) {
                android.util.Log.e("DiditSDK", "[DocumentUploadManager] No session token for the data review")
            }
            _uploadStatus.value = UploadStatusState.DataReview(
                extracted = extracted,
                error = context.getString(R.string.didit_upload_error_no_session)
            )
            return@withContext
        }

        // isSubmitting is set before convergence, so the check above rejects repeat taps during
        // the step read as well as the POST.
        _uploadStatus.value = UploadStatusState.DataReview(extracted = extracted, isSubmitting = true)

        // Converge a previous in-flight attempt first: a submission that
        // reached the backend may already have advanced the step, and a second
        // POST must not be sent blind.
        pendingReview?.let { pending ->
            val current = StepRecovery.fetchCurrentStep("document_review_retry")
            // Convergence failed or the backend still blocks a retry of the pending key. The user
            // stays in the review with the marker kept.
            if (
                current == null ||
                (current.dataReviewPending && pending.blocksRetry(current.lastSubmission))
            ) {
                // Unknown outcome, or the pending submission still blocks a retry.
                _uploadStatus.value = review.copy(
                    isSubmitting = false,
                    error = context.getString(R.string.didit_upload_error_processing_timeout),
                )
                return@withContext
            }

            // Drop the pending marker so the fresh submission below can proceed.
            pendingReview = null

            // The review is no longer pending, so the earlier submission concluded it; no new POST
            // is sent.
            if (!current.dataReviewPending) {
                _uploadStatus.value = UploadStatusState.Advanced(current.currentStep)
                return@withContext
            }
            // A persisted rejection of the earlier submission is shown instead of re-sending the
            // same corrections.
            pending.rejection(current.lastSubmission)?.let { rejection ->
                showDataReviewRejection(
                    extracted = extracted,
                    statusCode = current.lastSubmission?.statusCode ?: 400,
                    body = rejection
                )
                return@withContext
            }
            // Accepted but the review is still pending, for example a stacked second review. It is
            // re-presented with the backend's extracted data.
            if (pending.wasAccepted(current.lastSubmission)) {
                _uploadStatus.value = UploadStatusState.DataReview(
                    extracted = current.extractedData ?: extracted
                )
                return@withContext
            }
        }

        // The locale map is added after the corrections, so a "locale" key in the corrections is
        // overwritten by the SDK language code.
        try {
            // The locale rides with the corrections; the fingerprint transport
            // enriches the JSON payload.
            val body = DeviceFingerprintTransport.enrichJsonPayload(
                corrections + mapOf("locale" to DiditSdk.languageCode),
                context
            )
            // The submission marker records the session's current step, falling back to OCR when
            // no step data exists.
            val documentStep = DiditSdk.sessionStepData?.currentStep ?: SessionCurrentStep.OCR
            val submission = PendingSubmission(step = documentStep)
            // serializeNulls keeps null corrections as explicit JSON nulls rather than dropping
            // the key, as the default gson instance would.
            val request = DeviceFingerprintTransport.addVerificationHeaders(
                Request.Builder()
                    .url(ApiConfig.url("/v1/kyc/ocr/data-review/"))
                    .addHeader("Session-Token", sessionToken)
                    .addHeader("Idempotency-Key", submission.key)
                    .post(
                        GsonBuilder().serializeNulls().create().toJson(body)
                            .toRequestBody("application/json".toMediaType())
                    ),
                context
            ).build()

            // From here the POST may reach the backend; register the marker for
            // convergence. A 4xx branch and the success path clear it.
            pendingReview = submission
            val response = okHttpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            // A 2xx response with a null body also takes this path. Its code is not in 400..499,
            // so the marker stays.
            if (!response.isSuccessful || responseBody == null) {
                // A judged rejection (4xx) is final for this correction set;
                // server-side failures keep the marker so the next submission
                // reconciles against the backend first.
                if (response.code in 400..499) {
                    pendingReview = null
                }
                if (SdkLogger.isEnabled) {
                    android.util.Log.e(
                        "DiditSDK",
                        "[DocumentUploadManager] Data review failed: ${response.code} $responseBody"
                    )
                }
                // The body carries the backend's field-keyed validation message.
                showDataReviewRejection(extracted, response.code, responseBody)
                EventService.attemptFailed(
                    me.didit.sdk.models.SessionEventStep.DOCUMENT_QUALITY_CHECK,
                    me.didit.sdk.models.SessionEventComponent.DOCUMENT_UPLOAD_INPUT,
                    UploadFailureMessage.http(response.code, "/v1/kyc/ocr/data-review/")
                )
                return@withContext
            }

            val nextStepResponse = gson.fromJson(responseBody, NextStepResponse::class.java)
            // fromJson returns null for an empty body, which is handled here as an unknown failure
            // that keeps the user in the review.
            if (nextStepResponse == null || !nextStepResponse.valid) {
                _uploadStatus.value = UploadStatusState.DataReview(
                    extracted = extracted,
                    error = context.getString(R.string.didit_upload_error_unknown)
                )
                return@withContext
            }

            // The review ended server-side: the step is concluded, so the
            // in-flight marker ends with it.
            pendingReview = null

            updateSessionFromResponse(nextStepResponse)

            // A second review may stack behind this one; otherwise the flow
            // advances.
            if (nextStepResponse.dataReviewPending == true) {
                _uploadStatus.value = UploadStatusState.DataReview(
                    extracted = nextStepResponse.extractedData ?: extracted
                )
            } else {
                _uploadStatus.value = UploadStatusState.Success(nextStepResponse)
            }
        } catch (e: CancellationException) {
            // Cancellation is not a failed save: the pendingReview marker stays
            // registered, so the next submission converges against the backend
            // first.
            throw e
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                android.util.Log.e("DiditSDK", "[DocumentUploadManager] Data review failed: ${e.message}")
            }
            // Connection failures drop the pending marker.
            if (StepRecovery.classify(e) == StepRecovery.PostFailureOutcome.CONNECTION_FAILED) {
                pendingReview = null
            }
            _uploadStatus.value = UploadStatusState.DataReview(
                extracted = extracted,
                error = context.getString(R.string.didit_doc_review_not_saved)
            )
            EventService.attemptFailed(
                me.didit.sdk.models.SessionEventStep.DOCUMENT_QUALITY_CHECK,
                me.didit.sdk.models.SessionEventComponent.DOCUMENT_UPLOAD_INPUT,
                e.message ?: "Unknown error"
            )
        }
    }

    private fun showDataReviewRejection(
        extracted: DocumentDataReviewExtracted,
        statusCode: Int,
        body: String?,
    ) {
        val fieldErrors = DataReviewForm.fieldErrors(body)
        // With field-keyed errors, the banner is null so the form shows errors per field only.
        val bannerMessage = if (fieldErrors.isNotEmpty()) {
            // Field-keyed validation: the per-field errors say it all, no banner.
            null
        } else {
            // A readable error body takes precedence; otherwise 401 and 403 get the unauthorized
            // text and everything else the unknown text.
            ApiErrorBody.uploadMessage(body)?.let { ErrorMapping.getErrorMessage(context, it) }
                ?: context.getString(
                    if (statusCode == 401 || statusCode == 403)
                        R.string.didit_upload_error_unauthorized
                    else
                        R.string.didit_upload_error_unknown
                )
        }
        _uploadStatus.value = UploadStatusState.DataReview(
            extracted = extracted,
            error = bannerMessage,
            fieldErrors = fieldErrors,
        )
    }

    /**
     * Reset to idle state.
     */
    fun reset() {
        // pendingUpload and pendingReview are not cleared, so an upload after reset still
        // converges with the backend first.
        _uploadStatus.value = UploadStatusState.Idle
        lastUploadParams = null
        _needsPassword.value = false
        _isIncorrectPassword.value = false
    }

    /**
     * Reset only the password request without re-emitting Idle; whether the last password was
     * wrong stays for the prompt until the next try or [reset].
     */
    fun resetPasswordState() {
        // Idle is not re-emitted, so the current status sheet stays as it is.
        _needsPassword.value = false
    }

    /**
     * Check if currently showing a status sheet.
     */
    fun isShowingStatusSheet(): Boolean {
        // The password prompt state is Idle, so it does not count as a status sheet.
        return _uploadStatus.value !is UploadStatusState.Idle
    }

    /**
     * Update session step data from response.
     */
    private fun updateSessionFromResponse(response: NextStepResponse) {
        // Without session step data, the response is not merged anywhere.
        val current = DiditSdk.sessionStepData ?: return
        DiditSdk.updateSessionStepData(response.applyTo(current))
    }

    /**
     * Holds upload parameters for retry.
     */
    private data class UploadParams(
        val data: ByteArray,
        val mimeType: String,
        val documentType: DocumentType,
        val countryCode: String,
        val captureMethod: ImageCaptureMethod,
        val isBack: Boolean,
        val password: String?,
        val frontImageData: ByteArray?,
        val videoSegments: List<ByteArray>? = null,
        val sandboxSample: String? = null,
    )
}
