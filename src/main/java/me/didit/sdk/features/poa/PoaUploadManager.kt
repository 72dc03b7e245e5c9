package me.didit.sdk.features.poa

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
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
import me.didit.sdk.core.utils.ErrorMapping
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.SessionCurrentStep
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Handles POA (Proof of Address) document upload to the backend API.
 * Uses OkHttp for multipart upload.
 * Supports PDF password retry flow.
 */
class PoaUploadManager(private val context: Context) {
    private companion object {
        const val EXPIRY_REASON_PRINTED_EXPIRATION = "printed_expiration"
    }

    /**
     * Stored upload parameters for password retry flow.
     */
    private data class UploadParams(
        val data: ByteArray,
        val mimeType: String,
        val password: String?
    )

    private val _uploadStatus = MutableStateFlow<UploadStatusState>(UploadStatusState.Idle)
    val uploadStatus: StateFlow<UploadStatusState> = _uploadStatus.asStateFlow()

    /** Whether the PDF requires a password (set when error code indicates encrypted PDF). */
    private val _needsPassword = MutableStateFlow(false)
    val needsPassword: StateFlow<Boolean> = _needsPassword.asStateFlow()

    /** Whether the entered password was incorrect (set when retry fails). */
    private val _isIncorrectPassword = MutableStateFlow(false)
    val isIncorrectPassword: StateFlow<Boolean> = _isIncorrectPassword.asStateFlow()

    /**
     * - `_sent` — flips as soon as the request body has been fully written.
     * - `_failure` — why the last attempt did not go through: Rejected or Message for error
     *   responses, NotReceived when the backend is still on the POA step, Message on timeout.
     */
    private val _sent = MutableStateFlow(false)
    val sent: StateFlow<Boolean> = _sent.asStateFlow()

    private val _failure = MutableStateFlow<PoaFailure?>(null)
    internal val failure: StateFlow<PoaFailure?> = _failure.asStateFlow()

    /** Saved upload params for password retry. */
    private var lastUploadParams: UploadParams? = null

    /** Country selected by the user during the POA country picker step. */
    var selectedCountryCode: String? = null

    /** Document type selected by the user during the POA country picker step. */
    var selectedDocumentType: POADocumentType? = null

    /** PDF error patterns that indicate password is required. */
    private val passwordErrorPatterns = listOf(
        "encrypted",
        "password",
        "pdf_password_required",
        "decrypted"
    )

    /**
     * Read and write timeouts are four times the connect timeout, so large documents have time to
     * upload and be processed.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(120L, TimeUnit.SECONDS)
        .writeTimeout(120L, TimeUnit.SECONDS)
        .addInterceptor(InsufficientCredits)
        .addInterceptor(ConnectionTrouble)
        .addInterceptor(DeferredBackendSteps)
        .build()

    private val gson: Gson = Gson()

    /**
     * Upload a POA document to the backend.
     *
     * @param data The document data (image or PDF)
     * @param mimeType MIME type of the document (e.g. "image/jpeg")
     * @param password Optional password for encrypted PDFs (null for images)
     */
    suspend fun uploadDocument(
        data: ByteArray,
        mimeType: String,
        password: String? = null
    ) {
        // The params are saved before the attempt, so resend() and retryWithPassword() work even
        // when this attempt throws.
        lastUploadParams = UploadParams(data, mimeType, password)
        performUpload(data, mimeType, password)
    }

    /**
     * Retry upload with password for encrypted PDFs.
     * Only call when needsPassword is true.
     */
    suspend fun retryWithPassword(password: String) {
        // Without a prior upload there is nothing to retry. Status is put back to Idle so the UI
        // does not stay in a pending state.
        val params = lastUploadParams ?: run {
            _uploadStatus.value = UploadStatusState.Idle
            return
        }
        _needsPassword.value = false
        _isIncorrectPassword.value = false
        // The entered password is saved with the params, so a later resend() sends it again.
        lastUploadParams = params.copy(password = password)
        performUpload(params.data, params.mimeType, password)
    }

    /**
     * Resend the last upload with the same data.
     *
     * No-op if no prior upload has been attempted.
     */
    suspend fun resend() {
        val params = lastUploadParams ?: return
        performUpload(params.data, params.mimeType, params.password)
    }

    fun reset() {
        _uploadStatus.value = UploadStatusState.Idle
        _failure.value = null
        _sent.value = false
        // Clearing the params makes a following resend() a no-op.
        lastUploadParams = null
        _needsPassword.value = false
        _isIncorrectPassword.value = false
    }

    /** Reset the password request; whether the last password was wrong stays for the prompt. */
    fun resetPasswordState() {
        _needsPassword.value = false
    }

    private suspend fun performUpload(data: ByteArray, mimeType: String, password: String?) =
        withContext(Dispatchers.IO) {
            // Clear prior per-attempt failure + sent flags; new attempt starts fresh.
            _failure.value = null
            _sent.value = false

            _uploadStatus.value = UploadStatusState.Uploading

            val sessionToken = ApiClient.sessionToken
            // A missing token ends the attempt before any event or request. `_failure` stays null
            // and `sent` stays false.
            if (sessionToken == null) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[PoaUploadManager] No session token available")
                }
                _uploadStatus.value = UploadStatusState.Error(
                    context.getString(R.string.didit_upload_error_no_session)
                )
                return@withContext
            }

            try {
                _uploadStatus.value = UploadStatusState.Processing

                // Report the upload with its hash; PDFs are reported without the raw bytes.
                val attemptHash = EventService.sha256Hash(data)
                // The upload event is sent before the request is built, so it fires even when the
                // request then fails.
                EventService.poaUploaded(
                    fileData = if (mimeType == "application/pdf") null else data,
                    fileHash = attemptHash,
                    fileType = mimeType
                )

                // Determine filename from mime type
                val ext = when (mimeType) {
                    "image/png" -> "document.png"
                    "image/webp" -> "document.webp"
                    "image/tiff" -> "document.tiff"
                    "application/pdf" -> "document.pdf"
                    else -> "document.jpg"
                }

                // Build multipart request
                val multipartBuilder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("document_mimetype", mimeType)
                    .addFormDataPart("locale", DiditSdk.languageCode)

                // Add document_password for encrypted PDFs
                if (password != null) {
                    multipartBuilder.addFormDataPart("document_password", password)
                }

                multipartBuilder.addFormDataPart(
                    "document",
                    ext,
                    data.toRequestBody(mimeType.toMediaType())
                )
                DeviceFingerprintTransport.addMultipartPayload(multipartBuilder, context)

                // SentSignalBody wraps the body so `sent` reflects whether all bytes were written.
                // Callers can tell a failure before sending from one after.
                val rawBody = multipartBuilder.build()
                // Flip the shared sent signal only once the request body has been fully consumed.
                // Bytes were committed to the socket by then; the backend may have processed the
                // upload before any later error surfaces.
                val requestBody = SentSignalBody(rawBody) { _sent.value = true }

                val endpoint = "/v2/poa/ocr/"
                val requestBuilder = Request.Builder()
                    .url(ApiConfig.url(endpoint))
                    .post(requestBody)
                    .addHeader("Session-Token", sessionToken)
                val request = DeviceFingerprintTransport.addVerificationHeaders(requestBuilder, context)
                    .build()

                if (SdkLogger.isEnabled) {
                    Log.d("DiditSDK", "[PoaUploadManager] Uploading POA document to ${ApiConfig.url(endpoint)}")
                }

                val response = okHttpClient.newCall(request).execute()
                // The body is read once here. Both the error and success paths use this string.
                val responseBody = response.body?.string()

                if (!response.isSuccessful) {
                    // 5xx: the backend may have processed the request before the error surfaced,
                    // so ask it for the current step and only move on when it has.
                    if (response.code >= 500) {
                        EventService.attemptFailed(
                            SessionEventStep.DOCUMENT_POA_UPLOAD,
                            SessionEventComponent.POA_UPLOAD_INPUT,
                            UploadFailureMessage.http(response.code, endpoint)
                        )
                        recoverAfterAmbiguousFailure(
                            "poa_upload_http_${response.code}",
                            context.getString(R.string.didit_upload_error_server)
                        )
                        return@withContext
                    }

                    handleErrorResponse(response.code, responseBody, mimeType, password)
                    return@withContext
                }

                // A 2xx response without a body is ambiguous, because the backend may have
                // accepted the upload. The current step decides the outcome.
                if (responseBody.isNullOrBlank()) {
                    if (SdkLogger.isEnabled) Log.e("DiditSDK", "[PoaUploadManager] Empty response body")
                    recoverAfterAmbiguousFailure(
                        "poa_upload_empty_response",
                        context.getString(R.string.didit_upload_error_invalid_response)
                    )
                    return@withContext
                }

                // Parse success response
                val nextStepResponse = gson.fromJson(responseBody, NextStepResponse::class.java)

                if (nextStepResponse.valid) {
                    // Update session state with backend response
                    updateSessionFromResponse(nextStepResponse)

                    val nextStep = nextStepResponse.nextStepEnum
                    if (SdkLogger.isEnabled) Log.i("DiditSDK", "[PoaUploadManager] Upload successful, next step: $nextStep")
                    _uploadStatus.value = UploadStatusState.Success(nextStepResponse)
                } else {
                    if (SdkLogger.isEnabled) Log.e("DiditSDK", "[PoaUploadManager] Response invalid")
                    recoverAfterAmbiguousFailure(
                        "poa_upload_invalid_response",
                        context.getString(R.string.didit_upload_error_validation_failed)
                    )
                }

            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[PoaUploadManager] Upload failed: ${e.message}")
                // The request failed without a usable response.
                EventService.attemptFailed(
                    SessionEventStep.DOCUMENT_POA_UPLOAD,
                    SessionEventComponent.POA_UPLOAD_INPUT,
                    e.message ?: "Unknown error"
                )
                handleUnansweredUpload(
                    e,
                    "poa_upload_exception",
                    context.getString(R.string.didit_upload_error_unknown)
                )
            }
        }

    private suspend fun handleUnansweredUpload(error: Throwable, reason: String, message: String) {
        // A CONNECTION_FAILED classification is treated as never received and skips the step
        // refresh. Every other exception goes through the refresh, because the backend may already
        // hold the upload.
        if (StepRecovery.classify(error) == StepRecovery.PostFailureOutcome.CONNECTION_FAILED) {
            _failure.value = PoaFailure.NotReceived
            _uploadStatus.value = UploadStatusState.Error(
                context.getString(R.string.didit_upload_error_connection_failed)
            )
            return
        }

        recoverAfterAmbiguousFailure(reason, message)
    }

    private suspend fun recoverAfterAmbiguousFailure(reason: String, message: String) {
        // A null result means no current step could be obtained. That case is reported as a
        // processing timeout, not with the caller's message, so the outcome of the upload stays
        // unknown to the user.
        val refreshed = StepRecovery.refreshCurrentStepUntilSuccess(reason)
        if (refreshed == null) {
            val timeoutMessage = context.getString(R.string.didit_upload_error_processing_timeout)
            _failure.value = PoaFailure.Message(timeoutMessage)
            _uploadStatus.value = UploadStatusState.Error(timeoutMessage)
            return
        }

        // Still on the POA step means the backend did not take the upload, so a retry is offered.
        // Any other step means it did, so the flow advances and `_failure` stays null.
        if (refreshed.currentStep == SessionCurrentStep.PROOF_OF_ADDRESS) {
            // Server confirmed the upload didn't go through (still on PoA). Surface retry.
            _failure.value = PoaFailure.NotReceived
            _uploadStatus.value = UploadStatusState.Error(message)
        } else {
            _uploadStatus.value = UploadStatusState.Advanced(refreshed.currentStep)
        }
    }

    /**
     * Parse the backend error response to extract the error code and message.
     * Detects PDF password errors using the PDF mimetype + error message patterns.
     */
    internal fun handleErrorResponse(statusCode: Int, responseBody: String?, mimeType: String, password: String?) {
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[PoaUploadManager] Upload failed with status: $statusCode")

        var parsedRejectCode: String? = null
        val rawCode: String = ApiErrorBody.uploadMessage(responseBody)
            ?: context.getString(R.string.didit_upload_error_unknown)
        var expirationReason: String? = null
        var maxAgeMonths: Int? = null

        // PDF password detection: PDF mimetype + matching error message
        var isPdfPasswordError = false
        if (mimeType == "application/pdf") {
            // Matching is a case-insensitive substring test on the message. Any text containing
            // "password", "encrypted" or "decrypted" counts, such as "Incorrect password".
            isPdfPasswordError = isPdfPasswordError(rawCode)
            if (isPdfPasswordError) {
                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[PoaUploadManager] Detected PDF password error")
                // Only PDFs reach this. On an upload without a password the flag stays false, so
                // the user is asked for a password rather than told it was wrong.
                _isIncorrectPassword.value = password != null // If password was provided, it was incorrect
            }
        }

        // Parse the structured error body for the rich POA failure state
        // (rejectCode + max_age_months + expiration_reason).
        if (responseBody != null) {
            try {
                val json = JsonParser.parseString(responseBody).asJsonObject
                // The primitive check keeps asString from throwing on an object or array value,
                // which would otherwise abandon the remaining fields.
                parsedRejectCode = json.get("code")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString
                // This has its own try so a non-numeric max_age_months becomes null without
                // skipping the expiration_reason parse after it.
                maxAgeMonths = try { json.get("max_age_months")?.asInt } catch (e: Exception) { null }
                expirationReason = json.get("expiration_reason")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[PoaUploadManager] Failed to parse error response: ${e.message}")
            }
        }

        // A password error sets neither `_failure` nor an attempt-failed event. Status returns to
        // Idle so the password prompt replaces an error screen.
        if (isPdfPasswordError) {
            // Don't set Error state - the password dialog will be shown instead
            _uploadStatus.value = UploadStatusState.Idle
            _needsPassword.value = true
        } else {
            // Two distinct expired-document messages: printed_expiration has its own message;
            // otherwise the message is templated with the age cutoff in months when known.
            val userMessage = when {
                // This branch must stay before the generic POA_DOCUMENT_EXPIRED branch, or
                // printed-expiration rejections would get the month-based message.
                rawCode == "POA_DOCUMENT_EXPIRED" && expirationReason == EXPIRY_REASON_PRINTED_EXPIRATION ->
                    context.getString(R.string.didit_error_poa_document_expired_printed)
                rawCode == "POA_DOCUMENT_EXPIRED" -> {
                    // Prefer the backend's max_age_months; fall back to the configured rules for
                    // the user's selected country/docType when it's absent.
                    val months = maxAgeMonths ?: getConfiguredAgeMonths()
                    if (months != null) {
                        context.getString(R.string.didit_error_poa_document_expired_with_months, months)
                    } else {
                        ErrorMapping.getErrorMessage(context, rawCode)
                    }
                }
                // 400 = rejected; map the backend's message.
                statusCode == 400 -> ErrorMapping.getErrorMessage(context, rawCode)
                // 401/403 = auth/authorization issue → keep the generic unauthorized message.
                statusCode == 401 || statusCode == 403 -> context.getString(R.string.didit_upload_error_unauthorized)
                // Anything else → map the backend message.
                else -> ErrorMapping.getErrorMessage(context, rawCode)
            }
            // Rich failure carrying the backend's rejectCode + max_age_months.
            // 401/403 have no structured rejection payload.
            _failure.value = when {
                // Status codes of 500 and above never arrive here from performUpload. They take
                // the step-recovery path before this call.
                statusCode == 401 || statusCode == 403 -> PoaFailure.Message(userMessage)
                else -> PoaFailure.Rejected(PoaRejection(
                    code = parsedRejectCode ?: rawCode,
                    maxAgeMonths = maxAgeMonths ?: getConfiguredAgeMonths(),
                    printedExpiration = expirationReason == EXPIRY_REASON_PRINTED_EXPIRATION
                ))
            }
            _uploadStatus.value = UploadStatusState.Error(userMessage)

            EventService.attemptFailed(
                SessionEventStep.DOCUMENT_POA_UPLOAD,
                SessionEventComponent.POA_UPLOAD_INPUT,
                rawCode
            )
        }
    }

    /**
     * Check if the error message indicates a PDF password requirement.
     */
    private fun isPdfPasswordError(rawCode: String): Boolean {
        val lowercased = rawCode.lowercase()
        return passwordErrorPatterns.any { lowercased.contains(it.lowercase()) }
    }

    /**
     * Cutoff (in months) configured for the selected country/docType, parsed from
     * `poaDocumentsAllowed`. Used as a fallback when the backend rejection omits `max_age_months`.
     * Returns null if the user hasn't picked a country yet or no allowed-documents config is
     * available.
     */
    private fun getConfiguredAgeMonths(): Int? {
        val countryCode = selectedCountryCode ?: return null
        val sessionData = DiditSdk.sessionStepData ?: return null
        val docsAllowed = sessionData.poaDocumentsAllowed ?: return null
        // selectedDocumentType may be null and is passed through as is.
        return PoaRules.cutoffMonths(docsAllowed, countryCode, selectedDocumentType)
    }

    /**
     * Update DiditSdk session step data from the backend response.
     * Uses the immutable copy-with-fields pattern.
     */
    private fun updateSessionFromResponse(response: NextStepResponse) {
        // Without existing session data the response is not applied, and Success is still
        // published.
        val current = DiditSdk.sessionStepData ?: return
        DiditSdk.updateSessionStepData(response.applyTo(current))
    }
}
