@file:JvmName("AppCheckKt")

package me.didit.sdk.core.appcheck

import com.google.gson.JsonParser

private const val CHALLENGE_INVALID_CODE = "app_check_challenge_invalid"

// True only for an HTTP 400 whose JSON body carries the challenge-invalid code.
internal fun isChallengeInvalidResponse(httpCode: Int, body: String?): Boolean {
    // Any other status, a missing body, or unparsable JSON yields false.
    if (httpCode != 400 || body == null) return false
    return runCatching {
        JsonParser.parseString(body).asJsonObject.get("code")?.asString == CHALLENGE_INVALID_CODE
    }.getOrDefault(false)
}

// Resends once only when isInvalid flags the first response; any other response
// is returned as the final result.
internal suspend fun <R> sendWithChallengeRetry(isInvalid: (R) -> Boolean, send: suspend () -> R): R {
    // At most two sends. The second result is returned even if it is also invalid.
    val result = send()
    return if (isInvalid(result)) send() else result
}
