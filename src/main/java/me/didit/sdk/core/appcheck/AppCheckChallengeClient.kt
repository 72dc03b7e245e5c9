/*
 * Fetches an App Check challenge from the session API with an OkHttp POST on the IO dispatcher and
 * turns the outcome into a ChallengeResult instead of throwing. The request sends the purpose as
 * JSON and the session token as a header. A non-empty "challenge" string in the body gives
 * Challenge. A 429 whose body code equals LIMIT_CODE gives LimitReached. Any other status, a
 * missing body, bad JSON or an I/O error gives Unavailable, and only cancellation propagates.
 */
package me.didit.sdk.core.appcheck

import android.util.Log
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.SdkUserAgent
import me.didit.sdk.core.utils.SdkLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * baseUrl is a function called on every fetch, so a change to ApiConfig.baseUrl applies to later
 * calls.
 */
internal class AppCheckChallengeClient(
    private val baseUrl: () -> String = { ApiConfig.baseUrl },
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build(),
) : AppCheckChallengeSource {

    override suspend fun fetch(sessionToken: String, purpose: String): ChallengeResult =
        withContext(Dispatchers.IO) {
            try {
                val body = """{"purpose":"$purpose"}""".toRequestBody(JSON)
                val request = Request.Builder()
                    .url("${baseUrl()}$ENDPOINT")
                    .post(body)
                    .addHeader("Session-Token", sessionToken)
                    .header("User-Agent", SdkUserAgent.value)
                    .build()

                // use closes the response even when parsing throws. The body is read once into a
                // string, which serves both the limit check and challenge parsing.
                client.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string()
                    when {
                        // This case must come before the isSuccessful check, because a 429 is
                        // itself unsuccessful. A 429 with any other code, or with no code, falls
                        // through to Unavailable.
                        response.code == 429 && errorCode(responseBody) == LIMIT_CODE ->
                            ChallengeResult.LimitReached
                        !response.isSuccessful -> {
                            if (SdkLogger.isEnabled) {
                                Log.w("DiditSDK", "[AppCheck] Challenge request answered HTTP ${response.code}")
                            }
                            ChallengeResult.Unavailable
                        }
                        responseBody == null -> ChallengeResult.Unavailable
                        else -> {
                            // A body that is not an object, or a "challenge" that is not a string,
                            // throws and is caught below as Unavailable. An empty string is also
                            // mapped to Unavailable.
                            val challenge = JsonParser.parseString(responseBody)
                                .asJsonObject.get("challenge")?.asString?.takeIf { it.isNotEmpty() }
                            if (challenge != null) ChallengeResult.Challenge(challenge)
                            else ChallengeResult.Unavailable
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not turned into Unavailable by the
                // generic catch below.
                throw e
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    // Logs only the exception's class name, never its message.
                    Log.w("DiditSDK", "[AppCheck] Challenge request failed: ${e.javaClass.simpleName}")
                }
                ChallengeResult.Unavailable
            }
        }

    // Returns null for a null body or any parse failure, so a malformed 429 body ends as
    // Unavailable rather than as an exception.
    private fun errorCode(body: String?): String? = body?.let {
        runCatching { JsonParser.parseString(it).asJsonObject.get("code")?.asString }.getOrNull()
    }

    companion object {
        const val ENDPOINT = "/v1/session/app-check/challenge/"
        /**
         * Applied as callTimeout, so 3000 ms bounds the whole call, not just connect or read.
         */
        const val CALL_TIMEOUT_MS = 3000L

        // Error code that, together with HTTP 429, marks the challenge limit as reached.
        private const val LIMIT_CODE = "app_check_challenge_limit"

        private val JSON = "application/json".toMediaType()
    }
}
