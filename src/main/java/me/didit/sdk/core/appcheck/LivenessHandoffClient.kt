/*
 * Obtains a handoff id by attesting a liveness upload, posting the attestation fields plus capture
 * integrity as JSON, and checking the reply. The whole exchange, retries included, runs under one
 * time budget. Any failure gives null.
 */
package me.didit.sdk.core.appcheck

import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.SdkUserAgent
import me.didit.sdk.core.utils.SdkLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Requests a liveness App Check handoff id from the backend.
 */
internal class LivenessHandoffClient(
    private val attestor: AppCheckAttestor,
    private val baseUrl: () -> String = { ApiConfig.baseUrl },
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(3, TimeUnit.SECONDS)
        .build(),
    /** Overall budget for the whole handoff request, including retries. */
    private val timeoutMs: Long = TIMEOUT_MS,
) {

    suspend fun requestHandoffId(
        sessionToken: String,
        captureIntegrity: String,
    ): String? = withTimeoutOrNull(timeoutMs) {
        try {
            // A reply is retried only when one arrived and its code and body mark the challenge
            // invalid. A null result from the retry helper means no handoff.
            val (code, body) = sendWithChallengeRetry(
                { reply -> reply != null && isChallengeInvalidResponse(reply.first, reply.second) },
            ) {
                post(sessionToken, captureIntegrity)
            } ?: return@withTimeoutOrNull null
            val handoffId = handoffIdFrom(code, body)
            if (handoffId == null && SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[LivenessHandoff] No handoff: HTTP $code")
            }
            handoffId
        } catch (e: CancellationException) {
            // Rethrown so that cancellation from the caller, or from withTimeoutOrNull's own
            // timeout, is not logged as an ordinary failure. On timeout the block then yields
            // null.
            throw e
        } catch (e: Exception) {
            // Any other failure yields no handoff.
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[LivenessHandoff] No handoff: ${e.javaClass.simpleName}")
            }
            null
        }
    }

    private suspend fun post(sessionToken: String, captureIntegrity: String): Pair<Int, String?>? {
        val upload = LivenessHandoffAppCheckUpload(sessionToken, captureIntegrity)
        val fields = attestor.attest(upload)
        // Without an attestation token, no request is sent.
        if (fields.token == null) return null

        val json = JsonObject()
        for ((name, value) in fields.asFormParts()) json.addProperty(name, value)
        // The same string is digested at attestation, so it must be sent unchanged.
        json.addProperty("capture_integrity", captureIntegrity)

        val request = Request.Builder()
            .url("${baseUrl()}$ENDPOINT")
            .post(json.toString().toRequestBody(JSON))
            .addHeader("Session-Token", sessionToken)
            .header("User-Agent", SdkUserAgent.value)
            .build()
        return withContext(Dispatchers.IO) {
            // The body is read inside use, before the response is closed.
            client.newCall(request).execute().use { it.code to it.body?.string() }
        }
    }

    companion object {
        const val ENDPOINT = "/v1/session/app-check/liveness-handoff/"
        const val TIMEOUT_MS = 10_000L
        private val JSON = "application/json".toMediaType()
        private val HANDOFF_ID = Regex("""^[A-Za-z0-9_-]{8,128}$""")

        /**
         * Example: HTTP 201 with handoff_id "abc_1234" returns it. A non-201 code, bad JSON, a
         * missing or non-string id, or an id such as "abc" (under 8 characters) all give null.
         */
        internal fun handoffIdFrom(httpCode: Int, body: String?): String? {
            if (httpCode != 201 || body == null) return null
            return runCatching {
                JsonParser.parseString(body).asJsonObject.get("handoff_id")?.asString
            }.getOrNull()
                ?.takeIf { it.matches(HANDOFF_ID) }
        }
    }
}
