package me.didit.sdk.features.location

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import me.didit.sdk.models.NextStepResponse

/** Parsed response of a geolocation submission — attempt outcome or direct advance. */
sealed interface GeolocationSubmitResult {
    /** Attempt outcome, with the next step when the response carries one. */
    data class Attempt(val answer: GeolocationAnswer, val next: NextStepResponse?) : GeolocationSubmitResult

    /** No outcome in the response — the body is the next step itself. */
    data class Advanced(val next: NextStepResponse) : GeolocationSubmitResult

    companion object {
        private val gson = Gson()

        fun parse(body: String): GeolocationSubmitResult {
            // Throws when the body is malformed or is not a JSON object, such as an array.
            val json = JsonParser.parseString(body).asJsonObject
            if (!json.has("outcome")) {
                // No outcome: the body is a plain NextStepResponse.
                return Advanced(gson.fromJson(json, NextStepResponse::class.java))
            }
            val answer = gson.fromJson(json, GeolocationAnswer::class.java)
            // Only build the next step when next_step is a non-blank string; session_status replaces status.
            val next = json.takeIf { it.hasString("next_step") }?.let { obj ->
                val envelope = obj.deepCopy().apply {
                    // Dropped even when session_status is absent, so the next step then has no
                    // status.
                    remove("status")
                    obj.get("session_status")?.let { add("status", it) }
                }
                gson.fromJson(envelope, NextStepResponse::class.java)
            }
            return Attempt(answer, next)
        }

        private fun JsonObject.hasString(key: String): Boolean {
            // Objects, arrays and JSON null count as missing; numbers and booleans pass as their
            // text.
            val v = get(key)?.takeIf { it.isJsonPrimitive }?.asString
            return v != null && v.isNotBlank()
        }
    }
}
