/*
 * Sends phone and email OTP, delivery-status, geolocation and biometric-consent calls to the
 * verification backend over one shared OkHttp client, and returns each outcome as a Result. Most
 * public methods build a POST through buildJsonRequest, which adds fingerprint data to the JSON
 * body and sets the session and verification headers. Each call runs synchronously inside
 * runApiCall and is decoded by handleResponse, except geolocation, which checks its reply inline.
 * A non-2xx reply becomes an ApiException carrying the status, a readable message and a parsed
 * error code, and runApiCall turns any thrown exception into a failed Result.
 */
package me.didit.sdk.core.network

import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.location.GeolocationSubmitResult
import me.didit.sdk.features.phone.PhoneDeliveryStatus
import me.didit.sdk.models.NextStepResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Verification API client for phone/email OTP operations, geolocation
 * and biometric consent submissions.
 */
internal object VerificationApi {

    /**
     * One client serves every call in this object. Application interceptors see the request in the
     * order they are added, so InsufficientCredits runs before ConnectionTrouble and
     * DeferredBackendSteps. Reads and writes may take up to 60 seconds, twice the connect limit.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(InsufficientCredits)
        .addInterceptor(ConnectionTrouble)
        .addInterceptor(DeferredBackendSteps)
        .build()
    private val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()

    /**
     * Send phone OTP verification request.
     */
    suspend fun phoneVerify(
        sessionToken: String,
        phoneNumber: String,
        locale: String,
        preferredChannel: String,
        deviceId: String,
        confirmNumber: Boolean = false
    ): Result<PhoneVerifyResponse> = runApiCall {
        // Device metadata goes in alongside the phone data. confirm_number defaults to false
        // unless the caller opts in.
        val body = mapOf(
            "phone_number" to phoneNumber,
            "locale" to locale,
            "preferred_channel" to preferredChannel,
            "device_id" to deviceId,
            "device_platform" to "android",
            "device_model" to android.os.Build.MODEL,
            "os_version" to android.os.Build.VERSION.RELEASE,
            "app_version" to "1.0.0",
            "confirm_number" to confirmNumber
        )
        val request = buildJsonRequest(
            url = ApiConfig.url("/v1/phone/verify/"),
            body = body,
            sessionToken = sessionToken,
            deviceId = deviceId,
        )
        // execute() blocks the current thread. Neither this method nor runApiCall switches
        // dispatcher, so the caller decides which thread waits.
        val response = okHttpClient.newCall(request).execute()
        // handleResponse reads the body as a string, which consumes the stream, so the body cannot
        // be read again afterwards.
        handleResponse(response, PhoneVerifyResponse::class.java)
    }

    /**
     * Check phone OTP code.
     */
    suspend fun phoneVerifyCheck(
        sessionToken: String,
        phoneNumber: String,
        code: String,
        locale: String,
        deviceId: String
    ): Result<NextStepResponse> = runApiCall {
        val body = mapOf(
            "phone_number" to phoneNumber,
            "code" to code,
            "locale" to locale
        )
        val request = buildJsonRequest(
            url = ApiConfig.url("/v1/phone/verify/check/"),
            body = body,
            sessionToken = sessionToken,
            deviceId = deviceId,
        )
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, NextStepResponse::class.java)
    }

    /**
     * Poll latest phone OTP delivery status (read-only, no body).
     */
    suspend fun phoneVerifyStatus(
        sessionToken: String,
        deviceId: String
    ): Result<PhoneDeliveryStatus> = runApiCall {
        // This is a body-less GET, so it skips buildJsonRequest and its payload enrichment. Only
        // the session header and the verification headers are added here.
        val ctx = DiditSdk.applicationContext
        val builder = Request.Builder()
            .url(ApiConfig.url("/v1/phone/verify/status/"))
            .get()
            .addHeader("Session-Token", sessionToken)
        val request = DeviceFingerprintTransport.addVerificationHeaders(builder, ctx, deviceId).build()
        // use closes the response once handleResponse returns or throws.
        okHttpClient.newCall(request).execute().use { response ->
            handleResponse(response, PhoneDeliveryStatus::class.java)
        }
    }

    /**
     * Send email OTP verification request.
     */
    suspend fun emailVerify(
        sessionToken: String,
        email: String,
        locale: String,
        deviceId: String
    ): Result<EmailVerifyResponse> = runApiCall {
        val body = mapOf(
            "email" to email,
            "locale" to locale
        )
        val request = buildJsonRequest(
            url = ApiConfig.url("/v1/email/verify/"),
            body = body,
            sessionToken = sessionToken,
            deviceId = deviceId,
        )
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, EmailVerifyResponse::class.java)
    }

    /**
     * Check email OTP code.
     */
    suspend fun emailVerifyCheck(
        sessionToken: String,
        email: String,
        code: String,
        locale: String,
        deviceId: String
    ): Result<NextStepResponse> = runApiCall {
        val body = mapOf(
            "email" to email,
            "code" to code,
            "locale" to locale
        )
        val request = buildJsonRequest(
            url = ApiConfig.url("/v1/email/verify/check/"),
            body = body,
            sessionToken = sessionToken,
            deviceId = deviceId,
        )
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, NextStepResponse::class.java)
    }

    /**
     * Submit geolocation data and parse the result.
     */
    suspend fun geolocationSubmit(
        sessionToken: String,
        body: Map<String, Any?>,
        deviceId: String
    ): Result<GeolocationSubmitResult> = runApiCall {
        // The caller's map is sent as given, apart from the fingerprint fields that
        // buildJsonRequest merges in.
        val request = buildJsonRequest(
            url = ApiConfig.url("/v2/geolocation/"),
            body = body,
            sessionToken = sessionToken,
            deviceId = deviceId,
        )
        okHttpClient.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            // Unlike handleResponse, this path takes its message from ApiErrorBody.message and
            // does not attach the raw error payload to the exception.
            if (!response.isSuccessful) {
                throw ApiException(response.code, ApiErrorBody.message(responseBody, response.code), ApiErrorCodes.parse(responseBody))
            }
            // A 2xx reply with no body throws before parsing, so GeolocationSubmitResult.parse
            // always receives a non-null string.
            GeolocationSubmitResult.parse(
                responseBody ?: throw ApiException(response.code, "Empty response body")
            )
        }
    }

    /**
     * POST /v1/session/biometric-consent/.
     *
     * @param userAgent Value sent as the `User-Agent` header.
     * @param sessionToken Session token (added as `Session-Token` header).
     * @param body Pre-built request body.
     */
    suspend fun biometricConsentSubmit(
        sessionToken: String,
        body: Map<String, Any?>,
        deviceId: String,
        userAgent: String,
    ): Result<com.google.gson.JsonObject> = runApiCall {
        val baseRequest = buildJsonRequest(
            url = ApiConfig.url("/v1/session/biometric-consent/"),
            body = body,
            sessionToken = sessionToken,
            deviceId = deviceId,
        )
        // newBuilder copies the URL, body and headers, and header() replaces any User-Agent
        // already present, so the caller's value is the one sent.
        val request = baseRequest.newBuilder().header("User-Agent", userAgent).build()
        okHttpClient.newCall(request).execute().use { response ->
            // Any 2xx is treated as success and parsed as JSON.
            handleResponse(response, com.google.gson.JsonObject::class.java)
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Helpers
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Build an OkHttp POST request to a verification endpoint.
     * Enriches the JSON body via [DeviceFingerprintTransport].
     */
    internal fun buildJsonRequest(
        url: String,
        body: Map<String, Any?>,
        sessionToken: String,
        deviceId: String,
    ): Request {
        // The same context is used both for body enrichment and for the verification headers.
        val ctx = DiditSdk.applicationContext

        val enrichedBody = DeviceFingerprintTransport.enrichJsonPayload(body, ctx)

        // Gson drops map entries whose value is null by default, so a key mapped to null is left
        // out of the JSON rather than sent as null.
        val requestBody = gson.toJson(enrichedBody).toRequestBody(jsonMediaType)

        val builder = Request.Builder()
            .url(url)
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("Session-Token", sessionToken)

        // Adds the shared fingerprint and verification headers.
        return DeviceFingerprintTransport.addVerificationHeaders(builder, ctx, deviceId).build()
    }

    /**
     * Parse HTTP response: return parsed body on success, throw [ApiException] on failure.
     */
    internal fun <T> handleResponse(response: Response, clazz: Class<T>): T {
        // string() reads and consumes the body once, and the same text feeds the message, the
        // error code and the success parse. A missing body gives null here.
        val responseBody = response.body?.string()

        if (!response.isSuccessful) {
            val errorMessage = parseErrorMessage(responseBody, response.code)
            // This is null when the error text is not a JSON object, for example an HTML error
            // page. The exception is still thrown, with its status and message.
            val rawPayload = runCatching {
                gson.fromJson(responseBody, com.google.gson.JsonObject::class.java)
            }.getOrNull()
            throw ApiException(
                statusCode = response.code,
                message = errorMessage,
                errorCode = ApiErrorCodes.parse(responseBody),
                responseBody = rawPayload,
            )
        }

        // A 2xx with no body object fails with ApiException instead of returning null: Gson gives
        // null for a missing or empty body.
        return gson.fromJson(responseBody, clazz) ?: throw ApiException(response.code, "Empty response body")
    }

    /**
     * Extract a human-readable error message from an error response.
     */
    private fun parseErrorMessage(responseBody: String?, statusCode: Int): String {
        // A body-less 502, for example, yields "Request failed with status 502".
        if (responseBody == null) return "Request failed with status $statusCode"
        return try {
            // Fields are tried in order: a detail string first, then the first element of the
            // phone_number, email or code arrays. For example, {"code":["Invalid code."]} gives
            // "Invalid code.", while {"detail":5} skips detail because it is not a string.
            // Malformed or non-object text makes fromJson throw or return null, and the catch then
            // returns the generic status message.
            val json = gson.fromJson(responseBody, Map::class.java)
            (json["detail"] as? String)
                ?: (json["phone_number"] as? List<*>)?.firstOrNull()?.toString()
                ?: (json["email"] as? List<*>)?.firstOrNull()?.toString()
                ?: (json["code"] as? List<*>)?.firstOrNull()?.toString()
                ?: "Request failed with status $statusCode"
        } catch (_: Exception) {
            "Request failed with status $statusCode"
        }
    }

    /**
     * Wrap an API call to convert thrown exceptions into [Result] failures
     * with structured logging.
     */
    private suspend fun <T> runApiCall(block: suspend () -> T): Result<T> {
        // block runs in the caller's coroutine context, so its blocking execute() holds that
        // thread.
        return try {
            Result.success(block())
        } catch (e: ApiException) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[VerificationApi] API error ${e.statusCode}: ${e.message}")
            Result.failure(e)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[VerificationApi] Network error: ${e.message}")
            // Both branches return the original exception unchanged, so callers can still check
            // whether the failure is an ApiException and read its status and error code.
            Result.failure(e)
        }
    }
}
