/*
 * Sends KYB (Know Your Business) requests to the backend over one shared OkHttp client and turns
 * the replies into typed results. The requests cover company search, search status, company
 * selection, submission, key people, document upload and company-type lookup. JSON POSTs go
 * through buildJsonRequest, which adds device fingerprint data to the body and verification
 * headers; GET and multipart calls add the same headers themselves. Public calls are wrapped in
 * runApiCall, so failures come back as Result.failure instead of being thrown, while
 * handleResponse decodes bodies with Gson and turns non-2xx codes into ApiException. Every request
 * uses blocking execute(), so it blocks whichever thread runs the suspend function.
 */
package me.didit.sdk.core.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.kyb.KybCompanyTypeOption
import me.didit.sdk.features.kyb.parseKybCompanyTypeOptions
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybDocumentAnswer
import me.didit.sdk.models.kyb.KybDocumentUploadResponse
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload
import me.didit.sdk.models.kyb.KybSearchPayload
import me.didit.sdk.models.kyb.KybSearchResponse
import me.didit.sdk.models.kyb.KybSelectPayload
import me.didit.sdk.models.kyb.KybSubmitPayload
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * KYB API client for Know Your Business verification.
 */
object KybApi {

    /**
     * Shared by every call here so connections are pooled; the three interceptors apply to all KYB
     * requests in the order they are added.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(InsufficientCredits)
        .addInterceptor(ConnectionTrouble)
        .addInterceptor(DeferredBackendSteps)
        .build()

    /**
     * One Gson instance both serialises request payloads and decodes every response body.
     */
    private val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()

    /**
     * Appends node_id only when it is non-blank, so null and "" both give the base URL unchanged.
     * The base must carry no query string of its own, since "?" is added directly. Example: nodeId
     * "a b" gives base?node_id=a+b.
     */
    private fun kybUrl(base: String, nodeId: String?): String {
        if (nodeId.isNullOrBlank()) return base
        val encoded = URLEncoder.encode(nodeId, "UTF-8")
        return "$base?node_id=$encoded"
    }

    /**
     * Posts the search payload and decodes a KybSearchResponse; an HTTP error or IO failure comes
     * back as Result.failure.
     */
    suspend fun kybSearch(
        sessionToken: String,
        payload: KybSearchPayload,
        nodeId: String? = null,
    ): Result<KybSearchResponse> =
        runApiCall {
            val url = kybUrl(ApiConfig.url("/v1/kyb/search/"), nodeId)
            val json = gson.toJson(payload)
            val request = buildJsonRequest(url, json, sessionToken)
            val response = okHttpClient.newCall(request).execute()
            handleResponse(response, KybSearchResponse::class.java)
        }

    /**
     * Fetches search status with a GET that has no body, so the fingerprint data travels only in
     * the verification headers. It decodes the same KybSearchResponse shape as kybSearch.
     */
    suspend fun kybSearchStatus(
        sessionToken: String,
        nodeId: String? = null,
    ): Result<KybSearchResponse> =
        runApiCall {
            val context = DiditSdk.applicationContext
            val builder = Request.Builder()
                .url(kybUrl(ApiConfig.url("/v1/kyb/search/status/"), nodeId))
                .get()
                .addHeader("Session-Token", sessionToken)
            val request = DeviceFingerprintTransport.addVerificationHeaders(builder, context).build()
            val response = okHttpClient.newCall(request).execute()
            handleResponse(response, KybSearchResponse::class.java)
        }

    /**
     * Posts the chosen company and decodes a KybCheckResponse rather than a next step.
     */
    suspend fun kybSelect(
        sessionToken: String,
        payload: KybSelectPayload,
        nodeId: String? = null,
    ): Result<KybCheckResponse> =
        runApiCall {
            val url = kybUrl(ApiConfig.url("/v1/kyb/select/"), nodeId)
            val json = gson.toJson(payload)
            val request = buildJsonRequest(url, json, sessionToken)
            val response = okHttpClient.newCall(request).execute()
            handleResponse(response, KybCheckResponse::class.java)
        }

    /**
     * Posts the final KYB form and returns the NextStepResponse the server sends back.
     */
    suspend fun kybSubmit(
        sessionToken: String,
        payload: KybSubmitPayload,
        nodeId: String? = null,
    ): Result<NextStepResponse> =
        runApiCall {
            val url = kybUrl(ApiConfig.url("/v1/kyb/submit/"), nodeId)
            val json = gson.toJson(payload)
            val request = buildJsonRequest(url, json, sessionToken)
            val response = okHttpClient.newCall(request).execute()
            handleResponse(response, NextStepResponse::class.java)
        }

    /**
     * Not wrapped in runApiCall: a non-2xx status, network error or parse error all yield an empty
     * list, so callers cannot tell "no types" from a failed lookup.
     */
    internal suspend fun kybCompanyTypes(sessionToken: String, countryCode: String): List<KybCompanyTypeOption> =
        try {
            val context = DiditSdk.applicationContext
            val builder = Request.Builder()
                .url(
                    ApiConfig.url("/v1/kyb/company-types/") +
                        "?country_code=${URLEncoder.encode(countryCode, "UTF-8")}",
                )
                .get()
                .addHeader("Session-Token", sessionToken)
            val request = DeviceFingerprintTransport.addVerificationHeaders(builder, context).build()
            // use closes the response even if parsing throws; a null body is handed to the parser
            // as is.
            okHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    parseKybCompanyTypeOptions(response.body?.string())
                } else {
                    emptyList()
                }
            }
        } catch (e: Throwable) {
            emptyList()
        }

    /**
     * Posts the key-people payload through the same JSON path and decodes a NextStepResponse.
     */
    suspend fun kybSubmitKeyPeople(
        sessionToken: String,
        payload: KybKeyPeopleSubmitPayload,
        nodeId: String? = null,
    ): Result<NextStepResponse> =
        runApiCall {
            val url = kybUrl(ApiConfig.url("/v1/kyb/key-people/"), nodeId)
            val json = gson.toJson(payload)
            val request = buildJsonRequest(url, json, sessionToken)
            val response = okHttpClient.newCall(request).execute()
            handleResponse(response, NextStepResponse::class.java)
        }

    /**
     * Sends every file as a separate "documents" form part; locale and document group are optional
     * extra fields.
     */
    suspend fun kybUploadDocuments(
        sessionToken: String,
        documents: List<File>,
        nodeId: String? = null,
        locale: String? = null,
        documentGroup: String? = null,
    ): Result<KybDocumentUploadResponse> =
        runApiCall {
            val multipartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)

            for (doc in documents) {
                // The type is chosen from the extension alone, case-insensitively. Example:
                // "scan.PDF" gives application/pdf, while ".jpg", ".heic" or no extension all fall
                // to image/jpeg.
                val mediaType = when {
                    doc.name.endsWith(".pdf", ignoreCase = true) -> "application/pdf".toMediaType()
                    doc.name.endsWith(".png", ignoreCase = true) -> "image/png".toMediaType()
                    doc.name.endsWith(".webp", ignoreCase = true) -> "image/webp".toMediaType()
                    else -> "image/jpeg".toMediaType()
                }
                multipartBuilder.addFormDataPart(
                    "documents",
                    doc.name,
                    doc.asRequestBody(mediaType),
                )
            }

            if (locale != null) {
                multipartBuilder.addFormDataPart("locale", locale)
            }
            if (documentGroup != null) {
                // Sent uppercased, e.g. "registry" becomes "REGISTRY".
                multipartBuilder.addFormDataPart("document_group", documentGroup.uppercase())
            }

            val context = DiditSdk.applicationContext
            // The body is multipart rather than JSON, so fingerprint data is added as form parts
            // here, before build() freezes the body.
            DeviceFingerprintTransport.addMultipartPayload(multipartBuilder, context)

            val builder = Request.Builder()
                .url(kybUrl(ApiConfig.url("/v1/kyb/documents/"), nodeId))
                .post(multipartBuilder.build())
                .addHeader("Session-Token", sessionToken)
            val request = DeviceFingerprintTransport.addVerificationHeaders(builder, context).build()

            val response = okHttpClient.newCall(request).execute()
            handleResponse(response, KybDocumentUploadResponse::class.java)
        }

    /**
     * Enriches the serialised JSON string before it becomes the body, then sets the JSON content
     * type and session header.
     */
    private fun buildJsonRequest(url: String, body: String, sessionToken: String): Request {
        val context = DiditSdk.applicationContext
        val enrichedBody = DeviceFingerprintTransport.enrichJsonString(body, context)
        val builder = Request.Builder()
            .url(url)
            .post(enrichedBody.toRequestBody(jsonMediaType))
            .addHeader("Content-Type", "application/json")
            .addHeader("Session-Token", sessionToken)
        return DeviceFingerprintTransport.addVerificationHeaders(builder, context).build()
    }

    private fun <T> handleResponse(response: Response, clazz: Class<T>): T {
        // string() consumes the body, so it is read once here and this value is reused for every
        // later parse.
        val responseBody = response.body?.string()

        // A 400 on document upload may still carry a retry answer for the client
        if (response.code == 400 &&
            clazz == KybDocumentUploadResponse::class.java &&
            responseBody != null
        ) {
            // The body is parsed both as a raw tree and as the typed response. If either parse
            // fails, the 400 falls through to the normal error path.
            val jsonObj = runCatching {
                JsonParser.parseString(responseBody).takeIf { it.isJsonObject }?.asJsonObject
            }.getOrNull()
            val uploadBody = runCatching {
                gson.fromJson(responseBody, KybDocumentUploadResponse::class.java)
            }.getOrNull()
            if (jsonObj != null && uploadBody != null) {
                // Reads the top-level "error", "code" and "risk_code" fields in that order. Absent
                // or non-primitive fields, and values that legacyRetry maps to null, are dropped.
                val flagAnswers = listOf("error", "code", "risk_code").mapNotNull { key ->
                    jsonObj.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.let { s ->
                        KybDocumentAnswer.legacyRetry(s)
                    }
                }
                // Order of precedence: an integrity answer from the flags always wins; next comes
                // the server's own answer if it needs a replacement or has no uploads left; last
                // comes the first flag answer. Example: {"error":"A","risk_code":"B"}, where B
                // maps to an integrity answer, yields B.
                flagAnswers.firstOrNull { it.isIntegrity }?.let { ans ->
                    return clazz.cast(uploadBody.copy(documentAnswer = ans))
                }
                val current = uploadBody.documentAnswer
                if (current != null && (current.needsReplacement || current.noUploadsLeft)) {
                    return clazz.cast(uploadBody)
                }
                flagAnswers.firstOrNull()?.let { ans ->
                    return clazz.cast(uploadBody.copy(documentAnswer = ans))
                }
            }
        }

        // Reached for every non-2xx response not resolved above, including a 400 upload that
        // produced no answer.
        if (!response.isSuccessful) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[KybApi] Response ${response.code}")
            val errorMessage = ApiErrorBody.message(responseBody, response.code)
            throw ApiException(response.code, errorMessage, ApiErrorCodes.parse(responseBody))
        }

        // A successful response with no body is still treated as a failure: Gson gives null for
        // a missing or empty body.
        return gson.fromJson(responseBody, clazz) ?: throw ApiException(response.code, "Empty response body")
    }

    /**
     * ApiException is logged with its status code. Any other Exception, including IO errors and
     * Gson parse failures from handleResponse, is logged as a network error; both become
     * Result.failure.
     */
    private suspend fun <T> runApiCall(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: ApiException) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[KybApi] API error ${e.statusCode}: ${e.message}")
            Result.failure(e)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[KybApi] Network error: ${e.message}")
            Result.failure(e)
        }
}
