package me.didit.sdk.core.network

import com.google.gson.JsonParser
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Detects backend 403 responses indicating the workspace has run out of credits.
 *
 * Two response formats are recognised:
 *
 *  - Structured envelope: top-level `"code"` equals `"insufficient_credits"`.
 *  - Free-text `{"detail": "You don't have enough credits..."}` (also checked
 *    under `"error"` and `"message"`).
 *
 * Exposes refusal events as a SharedFlow.
 */
object InsufficientCredits : Interceptor {

    private const val MESSAGE_PREFIX = "You don't have enough credits"

    /**
     * Cap on how many bytes of the response body are read while inspecting
     * a 403. `peekBody` does not consume the underlying source.
     */
    private const val MAX_BODY_BYTES = 64L * 1024L

    /**
     * No replay, so collectors see only refusals after they subscribe; one slot with DROP_OLDEST
     * means tryEmit never fails and bursts collapse into one pending event.
     */
    private val _refusals = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val refusals: SharedFlow<Unit> = _refusals.asSharedFlow()

    fun matches(statusCode: Int, responseBody: String?): Boolean {
        if (statusCode != 403) return false
        if (responseBody == null) return false
        // Structured envelope: the whole code value must match.
        if (ApiErrorCodes.parse(responseBody) == "insufficient_credits") {
            return true
        }
        // Free-text fallback: first non-empty primitive among the known keys.
        return try {
            // asJsonObject throws for arrays or primitives; the catch maps that and malformed JSON
            // to false.
            val json = JsonParser.parseString(responseBody).asJsonObject
            val detail = listOf("detail", "error", "message")
                .firstNotNullOfOrNull { key ->
                    json.get(key)?.let { if (it.isJsonPrimitive) it.asString?.takeIf { s -> s.isNotEmpty() } else null }
                }
            detail?.startsWith(MESSAGE_PREFIX) == true
        } catch (_: Exception) {
            false
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.code == 403) {
            // peekBody leaves the body readable downstream; bodies over 64 KiB are cut off, which
            // can break parsing and give no match.
            val bodyString = response.peekBody(MAX_BODY_BYTES).string()
            if (matches(response.code, bodyString)) {
                _refusals.tryEmit(Unit)
            }
        }
        return response
    }
}
