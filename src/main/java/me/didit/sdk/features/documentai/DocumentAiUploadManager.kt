package me.didit.sdk.features.documentai

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.CancellationException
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
import me.didit.sdk.core.network.InsufficientCredits
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.addVerificationHeaders
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.DocumentAiDocument
import me.didit.sdk.models.session.DocumentAiRejectedResponse
import me.didit.sdk.models.session.SessionCurrentStep
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads document-ai files to `POST {backendHost}/v3/document-ai/documents/`
 * (multipart form data) and tracks the per-document upload state.
 */
class DocumentAiUploadManager(var context: Context) {

    /** Updated from backend responses and step refreshes. */
    private val _documents = MutableStateFlow(
        DiditSdk.sessionStepData?.documentAiDocuments.orEmpty()
    )
    val documents: StateFlow<List<DocumentAiDocument>> = _documents.asStateFlow()

    private val _nodeId = MutableStateFlow(DiditSdk.sessionStepData?.currentNodeId)
    val nodeId: StateFlow<String?> = _nodeId.asStateFlow()

    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()

    private val _completedKeys = MutableStateFlow<Set<String>>(emptySet())
    val completedKeys: StateFlow<Set<String>> = _completedKeys.asStateFlow()

    /**
     * What the screen should react to after an upload: a rejection, an error
     * message, an upload that was not received, or no tries left.
     * Null = nothing to show.
     */
    private val _failure = MutableStateFlow<DocumentAiFailure?>(null)
    val failure: StateFlow<DocumentAiFailure?> = _failure.asStateFlow()

    /** The last upload attempted, kept so the failure UI can re-send it. */
    private var last: Triple<String, ByteArray, String>? = null

    /** Callback invoked with the next step to advance to. */
    var onComplete: ((SessionCurrentStep) -> Unit)? = null

    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .addInterceptor(InsufficientCredits)
        .addInterceptor(ConnectionTrouble)
        .addInterceptor(DeferredBackendSteps)
        .build()

    private val gson = Gson()

    /**
     * Re-sends the last attempted upload.
     */
    suspend fun resend() {
        // Null before any attempt and after a node change, so a resend never targets a previous
        // step.
        val last = last ?: return
        uploadDocument(last.first, last.second, last.third)
    }

    /**
     * Upload a single document file. Call sequentially for multiple documents.
     *
     * @param documentKey  The file key matching the backend requirements.
     * @param data         Raw file bytes.
     * @param mimeType     MIME type of the data, e.g. `"image/jpeg"`.
     */
    suspend fun uploadDocument(
        documentKey: String,
        data: ByteArray,
        mimeType: String,
    ): Unit = withContext(Dispatchers.IO) {
        // Atomic check-and-set so concurrent callers can't both start an upload.
        if (!_isUploading.compareAndSet(expect = false, update = true)) return@withContext
        // The node the upload was submitted from; recovery compares it with the
        // refreshed node.
        val submittedNodeId = _nodeId.value
        // Remember it so the failure UI can re-send it
        last = Triple(documentKey, data, mimeType)
        _failure.value = null
        try {
            val token = ApiClient.sessionToken
            if (token == null) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[DocumentAiUploadManager] No session token available")
                }
                _failure.value = DocumentAiFailure.Message(
                    context.getString(R.string.didit_upload_error_no_session)
                )
                return@withContext
            }

            val extension = fileExtension(mimeType)
            val fileName = "document.$extension"
            // OkHttp throws on a malformed MIME string. That exception is caught below and sent
            // through classification like any other failure.
            val mediaType = mimeType.toMediaType()

            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("document_key", documentKey)
                .addFormDataPart("locale", DiditSdk.languageCode)
                .addFormDataPart("document", fileName, data.toRequestBody(mediaType))
                .apply { DeviceFingerprintTransport.addMultipartPayload(this, context) }
                .build()

            val path = "/v3/document-ai/documents/"
            val url = ApiConfig.url(path)
            val requestBuilder = Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Session-Token", token)
            val request = DeviceFingerprintTransport.addVerificationHeaders(requestBuilder, context)
                .build()

            if (SdkLogger.isEnabled) {
                Log.d("DiditSDK", "[DocumentAiUploadManager] Uploading document to $url")
            }

            // Read the body while the response is open; a failed read on a 4xx
            // is treated as an empty body, on any other status it is rethrown.
            val (status, body) = okHttpClient.newCall(request).execute().use { response ->
                val code = response.code
                val responseBody = runCatching {
                    response.body?.string()
                }.getOrElse { bodyError ->
                    if (code in 400..499) null else throw bodyError
                }
                code to responseBody
            }

            // 4xx is checked first because a 4xx body may be null after a failed read. 401 and 403
            // get a fixed message. Other 4xx try the structured rejection, then fall back to OTHER
            // with a message derived from the raw body.
            if (status in 400..499) {
                _failure.value = if (status == 401 || status == 403) {
                    DocumentAiFailure.Message(
                        context.getString(R.string.didit_upload_error_unauthorized)
                    )
                } else {
                    // Gson returns null for a null or empty body, so the let is skipped and the
                    // OTHER fallback applies.
                    runCatching {
                        gson.fromJson(body, DocumentAiRejectedResponse::class.java)
                    }.getOrNull()?.let { DocumentAiFailure.from(it) }
                        ?: DocumentAiFailure.Rejected(
                            kind = DocumentAiRejectionKind.OTHER,
                            message = ApiErrorBody.uploadMessage(body),
                        )
                }
                return@withContext
            }

            // Non-2xx statuses outside 4xx, and a 2xx with no body, leave the outcome unknown.
            // Recovery asks the backend instead of guessing.
            if (status !in 200..299 || body.isNullOrBlank()) {
                recoverAfterAmbiguousFailure(documentKey, submittedNodeId)
                return@withContext
            }

            val nextResp = gson.fromJson(body, NextStepResponse::class.java)
            updateSessionFromResponse(nextResp)

            // Reconcile document state from the response
            val nodeChanged = reconcile(
                nextNodeId = nextResp.currentNodeId,
                documents = nextResp.documentAiDocuments?.let(DocumentAiDocument::from),
                uploadedKeys = nextResp.uploadedDocumentKeys,
            )

            when {
                nextResp.valid -> {
                    // Optimistically mark uploaded unless the backend echoed the
                    // authoritative set or the node changed.
                    if (nextResp.uploadedDocumentKeys == null && !nodeChanged) {
                        // An echoed uploadedDocumentKeys has already replaced the set in
                        // reconcile. A node change has just cleared it, so adding the old key
                        // there would be wrong.
                        _completedKeys.value = _completedKeys.value + documentKey
                    }
                    // Treat DOCUMENT_AI re-entries as "still on this step".
                    val nextStep = nextResp.nextStepEnum
                    // A next step of DOCUMENT_AI keeps the screen here for the remaining
                    // documents.
                    if (nextStep != SessionCurrentStep.DOCUMENT_AI) {
                        onComplete?.invoke(nextStep)
                    }
                }
                nextResp.rejection != null -> {
                    _failure.value = DocumentAiFailure.from(nextResp.rejection, nextResp.nextStepEnum)
                }
                else -> {
                    // Neither valid nor rejected: refresh the authoritative state.
                    recoverAfterAmbiguousFailure(documentKey, submittedNodeId)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not reported as an upload
            // failure or followed by a refresh.
            throw e
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[DocumentAiUploadManager] Upload failed: ${e.message}")
            }
            // A connection failure means the request never reached the backend, so it skips the
            // refresh and offers a resend. Any other exception leaves the outcome unknown.
            if (StepRecovery.classify(e) == StepRecovery.PostFailureOutcome.CONNECTION_FAILED) {
                _failure.value = DocumentAiFailure.NotReceived
            } else {
                recoverAfterAmbiguousFailure(documentKey, submittedNodeId)
            }
        } finally {
            // This runs on every exit, including the early returns for a missing token and 4xx, so
            // the guard never stays stuck at true.
            _isUploading.value = false
        }
    }

    /** Dismiss any pending failure (the screen has rendered it). */
    fun clearFailure() {
        _failure.value = null
    }

    /**
     * Acknowledge a [DocumentAiFailure.NoTriesLeft] and advance to the step
     * the backend named.
     */
    fun continueAfterNoTries() {
        // Only a pending NoTriesLeft is acted on. Any other failure is left for the screen to
        // clear.
        val noTries = _failure.value as? DocumentAiFailure.NoTriesLeft ?: return
        _failure.value = null
        if (noTries.nextStep != SessionCurrentStep.DOCUMENT_AI) {
            onComplete?.invoke(noTries.nextStep)
        }
    }

    /**
     * Refreshes the current step after an upload whose outcome is unknown and
     * decides what the screen should show.
     */
    private suspend fun recoverAfterAmbiguousFailure(documentKey: String, submittedNodeId: String?) {
        // Null means the refresh gave up, so the outcome stays unknown and a timeout message is
        // shown.
        val recovered = StepRecovery.refreshCurrentStepUntilSuccess("document_ai_upload")
        if (recovered == null) {
            _failure.value = DocumentAiFailure.Message(
                context.getString(R.string.didit_upload_error_processing_timeout)
            )
            return
        }

        val nextStep = recovered.currentStep
        reconcile(
            nextNodeId = recovered.currentNodeId,
            documents = recovered.documentAiDocuments,
        )

        // Documents still waiting for an upload after the refresh.
        val pendingKeys = _documents.value.map { it.documentKey }
            .filterNot { _completedKeys.value.contains(it) }

        var failure: DocumentAiFailure? = null
        // Advancing hands control to onComplete with no failure. A different node on the same step
        // means the upload moved the flow along, so no failure is shown either.
        if (nextStep != SessionCurrentStep.DOCUMENT_AI) {
            onComplete?.invoke(nextStep)
        } else if (submittedNodeId == null || recovered.currentNodeId == null ||
            submittedNodeId == recovered.currentNodeId
        ) {
            // NotReceived is shown only when the key just sent is the sole pending one. If other
            // keys are also pending, or this key is already completed, the generic message is
            // shown instead.
            failure = if (pendingKeys == listOf(documentKey)) {
                DocumentAiFailure.NotReceived
            } else {
                DocumentAiFailure.Message(
                    context.getString(R.string.didit_document_ai_upload_error)
                )
            }
        }
        // This also clears any stale failure when recovery advanced or the node changed, because
        // failure stays null on those paths.
        _failure.value = failure
    }

    /**
     * Applies step state from a backend response or refresh.
     *
     * A node change clears the completed keys and the held upload, since they
     * belonged to the previous step. Returns whether the node changed.
     */
    private fun reconcile(
        nextNodeId: String?,
        documents: List<DocumentAiDocument>?,
        uploadedKeys: List<String>? = null,
    ): Boolean {
        // A node change needs both ids known and different. While the current id is null, the
        // first id received is adopted without counting as a change, so completed keys survive it.
        val nodeChanged = _nodeId.value?.let { current ->
            nextNodeId != null && current != nextNodeId
        } ?: false
        if (nodeChanged) {
            // This is cleared before uploadedKeys is applied, so a response on a new node can
            // still repopulate the set.
            _completedKeys.value = emptySet()
            last = null
        }

        if (documents != null) {
            _documents.value = documents
        }
        if (uploadedKeys != null) {
            // The set is replaced, not merged. Keys the backend omits stop counting as completed.
            _completedKeys.value = uploadedKeys.toSet()
        }
        if (nextNodeId != null) {
            _nodeId.value = nextNodeId
        }
        return nodeChanged
    }

    /**
     * Unknown MIME types still get a "jpg" filename, but the part keeps the caller's MIME type as
     * its media type.
     */
    private fun fileExtension(mimeType: String): String = when (mimeType) {
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/webp" -> "webp"
        "image/tiff" -> "tiff"
        "application/pdf" -> "pdf"
        else -> "jpg"
    }

    private fun updateSessionFromResponse(resp: NextStepResponse) {
        // Without existing step data the response is not merged into the session. Local state is
        // still reconciled.
        val existing = DiditSdk.sessionStepData ?: return
        DiditSdk.updateSessionStepData(resp.applyTo(existing))
    }
}
