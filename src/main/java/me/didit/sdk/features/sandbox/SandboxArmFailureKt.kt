@file:JvmName("SandboxArmFailureKt")

package me.didit.sdk.features.sandbox

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import me.didit.sdk.models.SessionStatus

/** Upper bound on the length of a surfaced reason. */
private const val MAX_REASON_LENGTH = 240

/** The backend's "already started" contract. Matched only alongside a 400. */
private val ALREADY_STARTED_MESSAGE =
    Regex("scenario can only be armed before the verification starts", RegexOption.IGNORE_CASE)

/** Reads one non-blank string field, or null when absent or the wrong shape. */
private fun JsonElement?.nonBlankString(): String? =
    (this as? JsonPrimitive)?.takeIf { it.isString }?.asString?.takeIf { it.isNotBlank() }

/**
 * Reads the backend's human-readable reason out of an error body: the first non-blank
 * string at `detail` or `message` of an object, or the first non-blank string element
 * of an array. Returns null when the body is blank, not JSON, or carries neither.
 */
private fun readReason(body: String?): String? {
    if (body.isNullOrBlank()) return null
    // Malformed JSON gives null rather than throwing.
    val root = try {
        JsonParser.parseString(body)
    } catch (e: Exception) {
        return null
    }
    val extracted = when {
        root.isJsonObject -> {
            val obj = root.asJsonObject
            // When both fields are non-blank, `detail` takes precedence over `message`.
            obj.get("detail").nonBlankString()
                ?: obj.get("message").nonBlankString()
        }
        root.isJsonArray -> {
            root.asJsonArray.firstNotNullOfOrNull { element ->
                element.nonBlankString()
            }
        }
        else -> null
    }
    // Cut to at most 240 characters; a 500-character detail surfaces as its first 240.
    return extracted?.take(MAX_REASON_LENGTH)
}

/**
 * Only a 400 carrying the already-started message and a 403 keep the backend reason. Any other
 * status, including a null one, yields a retryable failure with no reason.
 */
internal fun classifySandboxArmFailure(httpStatus: Int?, errorBody: String?): SandboxArmFailure {
    val reason = readReason(errorBody)
    // The message alone is not enough; it must arrive with a 400 to count as already started.
    val looksLikeAlreadyStarted =
        httpStatus == 400 && reason != null && ALREADY_STARTED_MESSAGE.containsMatchIn(reason)
    return when {
        looksLikeAlreadyStarted ->
            SandboxArmFailure(isAlreadyStarted = true, reason = reason)
        httpStatus == 403 ->
            SandboxArmFailure(isAlreadyStarted = false, reason = reason)
        else -> SandboxArmFailure(isAlreadyStarted = false, reason = null)
    }
}

/**
 * Whether a sandbox scenario can be armed: only in sandbox sessions that have not
 * started yet or were resubmitted.
 */
internal fun canArmSandboxScenario(isSandbox: Boolean, status: SessionStatus): Boolean {
    if (!isSandbox) return false
    return status == SessionStatus.NOT_STARTED ||
        status == SessionStatus.RESUBMITTED
}
