package me.didit.sdk.core.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * Shared plumbing for the session-scoped JSON REST calls in [DiditSdk]: an OkHttpClient,
 * Gson instances, and a "wrap in Result" try/catch.
 */
internal object SessionJsonClient {

    /**
     * Application interceptors run in the order added. InsufficientCredits sees each request first
     * and each response last, after ConnectionTrouble and DeferredBackendSteps.
     */
    private val okHttpClient: OkHttpClient =
        OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(InsufficientCredits)
                .addInterceptor(ConnectionTrouble)
                .addInterceptor(DeferredBackendSteps)
                .build()

    private val gson = Gson()
    private val nullsGson = GsonBuilder().serializeNulls().create()
    private val jsonMediaType = "application/json".toMediaType()

    /** Wraps [body] so it is marked one-shot and OkHttp never transmits it twice. */
    fun oneShot(body: RequestBody): RequestBody = object : RequestBody() {
        override fun contentType(): MediaType? = body.contentType()

        @Throws(IOException::class)
        override fun contentLength(): Long = body.contentLength()

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) = body.writeTo(sink)

        // OkHttp never replays a one-shot body on a retry or redirect, so a failed attempt
        // surfaces as an error instead of being sent again.
        override fun isOneShot(): Boolean = true
    }

    /**
     * Build a `POST` [Request] with a JSON body and the `Session-Token` header.
     *
     * @param url Full request URL.
     * @param body Request payload; enriched with device data and serialised with [gson] or [nullsGson].
     * @param sessionToken Value for the `Session-Token` header.
     * @param nulls Use [nullsGson] so `null` fields are serialised; defaults to the lenient [gson].
     */
    fun post(
        url: String,
        body: Map<String, Any?>,
        sessionToken: String,
        nulls: Boolean = false,
    ): Request {
        val context = DiditSdk.applicationContext
        val enriched = DeviceFingerprintTransport.enrichJsonPayload(body, context)
        // With nulls, a key mapped to null is sent as JSON null; otherwise the key is omitted. For
        // example, {"a":null} becomes {}.
        val json = (if (nulls) nullsGson else gson).toJson(enriched)
        val builder = Request.Builder()
                .url(url)
                .post(oneShot(json.toRequestBody(jsonMediaType)))
                .addHeader("Content-Type", "application/json")
                .addHeader("Session-Token", sessionToken)
        // header() in addVerificationHeaders replaces any existing User-Agent. The same context is
        // used here as for enriching the body.
        return DeviceFingerprintTransport.addVerificationHeaders(builder, context).build()
    }

    /**
     * Build a `GET` [Request] with the `Session-Token` header and optional query params.
     * Query entries with a `null` value are skipped.
     */
    fun get(
        url: String,
        sessionToken: String,
        query: Map<String, String?> = emptyMap(),
    ): Request {
        // toHttpUrl throws IllegalArgumentException for a malformed url.
        val builder = url.toHttpUrl().newBuilder()
        // Null values are skipped instead of being sent as empty parameters.
        query.forEach { (k, v) -> if (v != null) builder.addQueryParameter(k, v) }
        val requestBuilder = Request.Builder()
                .url(builder.build())
                .get()
                .addHeader("Session-Token", sessionToken)
        return DeviceFingerprintTransport.addVerificationHeaders(requestBuilder, DiditSdk.applicationContext)
                .build()
    }

    /** Execute a prepared [request] and return the parsed JSON body, throwing
     *  [ApiException] for non-2xx responses or when the body is not a JSON object. */
    fun execute(request: Request): JsonObject = execute(request, ::readObject)

    /**
     * Like [execute] but hands the successful [Response] to [read]. A non-2xx response is
     * still thrown as [ApiException]; [read] parses only a successful response.
     */
    fun <T> execute(
        request: Request,
        read: (Response) -> T,
    ): T = okHttpClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            // The body can be read only once, so this single text feeds the message, the error
            // codes and the JSON details.
            val text = response.body?.string()
            throw ApiException(
                response.code,
                ApiErrorBody.message(text, response.code),
                ApiErrorCodes.parse(text),
                parseJson(text)?.takeIf { it.isJsonObject }?.asJsonObject,
            )
        }
        // use closes the response after read returns, so read must consume the body before
        // returning.
        read(response)
    }

    /**
     * Parse the response body as a [JsonObject], or throw [ApiException] if it isn't a
     * JSON object (empty body, an array, or a non-JSON value).
     */
    fun readObject(response: Response): JsonObject =
        parseJson(response.body?.string())?.takeIf { it.isJsonObject }?.asJsonObject
                ?: throw ApiException(response.code, "Unexpected response body")

    /** Parses [text] as JSON. Returns `null` instead of throwing when [text] is null or
     *  not valid JSON. */
    private fun parseJson(text: String?): JsonElement? =
        if (text == null) null else try { JsonParser.parseString(text) } catch (_: Throwable) { null }

    /** Run [block] on the IO dispatcher into a [Result], logging any failure under [tag]. */
    suspend fun <T : Any?> call(
        tag: String,
        block: suspend () -> T,
    ): Result<T> = withContext(Dispatchers.IO) {
        try {
            // block runs on Dispatchers.IO, so the blocking execute calls inside it stay off the
            // caller's thread.
            Result.success(block())
        } catch (e: ApiException) {
            if (SdkLogger.isEnabled) {
                Log.e("ExampleSDK", "[$tag] API error ${e.statusCode}: ${e.message}")
            }
            Result.failure(e)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("ExampleSDK", "[$tag] Network error: ${e.message}")
            }
            Result.failure(e)
        }
    }

}
