package me.didit.sdk.core.network

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * Turns untyped JSON error bodies into a single user-facing message by walking a
 * fixed priority of keys. Keeping the parsing rules in one place prevents drift
 * between the different call sites.
 */
object ApiErrorBody {

    /**
     * Numbers in a body parsed into a Map come back as Double, so {"count": 3} renders as "count:
     * 3.0" in the fallbacks below.
     */
    private val gson = Gson()

    private val UPLOAD_MESSAGE_KEYS = listOf(
        "error", "detail", "message",
        "non_field_errors", "document", "documents", "document_key", "locale",
    )

    /**
     * Walks the JSON object's `non_field_errors`, then string `detail`, then string
     * `message`, then `listed_company_declaration`, then `company_data`, and finally
     * joins all key/value pairs into one line.
     */
    fun message(responseBody: String?, statusCode: Int): String {
        // Returned for a null body, a body that is not a JSON object, any parse error, or an
        // object that joins to a blank string.
        val default = "Request failed with status $statusCode"
        if (responseBody == null) return default
        return try {
            @Suppress("UNCHECKED_CAST")
            val json = gson.fromJson(responseBody, Map::class.java) as? Map<String, Any?>
                ?: return default

            // A non-list non_field_errors yields null here and falls through to the next key
            // instead of returning.
            json["non_field_errors"]?.let { (it as? List<*>)?.joinToString(", ") }?.let { return it }
            (json["detail"] as? String)?.let { return it }
            (json["message"] as? String)?.let { return it }

            // Surface the human message before the flat company_data field dump.
            json["listed_company_declaration"]?.let { declaration ->
                firstMessage(gson.toJsonTree(declaration))?.let { return it }
            }

            (json["company_data"] as? Map<*, *>)?.let { companyData ->
                return companyData.entries.joinToString("; ") { (key, value) ->
                    val rendered = when (value) {
                        is List<*> -> value.joinToString(", ")
                        else -> value.toString()
                    }
                    "$key: $rendered"
                }
            }

            // Last resort, e.g. {"email": ["taken"], "age": 3} gives "email: taken; age: 3.0";
            // nested objects print in Map toString form.
            val generic = json.entries.joinToString("; ") { (key, value) ->
                val rendered = when (value) {
                    is List<*> -> value.joinToString(", ")
                    else -> value.toString()
                }
                "$key: $rendered"
            }
            if (generic.isBlank()) default else generic
        } catch (_: Exception) {
            default
        }
    }

    /**
     * Walks the `error / detail / message / non_field_errors / document / documents /
     * document_key / locale` priority and falls back to the first non-empty string
     * found anywhere in the structure. Returns `null` on parse failure so callers
     * can fall back to a generic message.
     */
    fun uploadMessage(responseBody: String?): String? {
        if (responseBody == null) return null
        return try {
            firstMessage(JsonParser.parseString(responseBody))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Only non-empty strings count as messages; numbers and booleans are skipped. Objects try
     * UPLOAD_MESSAGE_KEYS first, then every entry in order, e.g. {"errors": [{"message": "A"},
     * "B"]} gives "A B".
     */
    private fun firstMessage(element: JsonElement?): String? {
        if (element == null || element.isJsonNull) return null
        if (element.isJsonPrimitive) {
            val primitive = element.asJsonPrimitive
            return when {
                primitive.isString -> primitive.asString.takeIf { it.isNotEmpty() }
                else -> null
            }
        }
        if (element.isJsonArray) {
            val messages = element.asJsonArray.mapNotNull { firstMessage(it) }
            // An array with no message yields null, so the enclosing object keeps searching its
            // other keys.
            return messages.takeIf { it.isNotEmpty() }?.joinToString(" ")
        }
        val obj = element.asJsonObject
        for (key in UPLOAD_MESSAGE_KEYS) {
            firstMessage(obj.get(key))?.let { return it }
        }
        for (entry in obj.entrySet()) {
            firstMessage(entry.value)?.let { return it }
        }
        return null
    }

    /**
     * Reads a non-negative `attempts_remaining` from the JSON object. Without one,
     * returns 0 when `can_retry` is false, otherwise `null`.
     */
    fun attemptsRemaining(responseBody: String?): Int? {
        if (responseBody == null) return null
        return try {
            val element = JsonParser.parseString(responseBody)
            // A top-level array or primitive carries no attempt count.
            val obj = element?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
            val parsed = obj.get("attempts_remaining")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                ?.asInt
            val canRetry = obj.get("can_retry")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                ?.asBoolean
            // A negative count is treated as absent, e.g. {"attempts_remaining": -1, "can_retry":
            // false} gives 0 and {"can_retry": true} gives null.
            parsed?.takeIf { it >= 0 }
                ?: if (canRetry == false) 0 else null
        } catch (_: Exception) {
            null
        }
    }
}
