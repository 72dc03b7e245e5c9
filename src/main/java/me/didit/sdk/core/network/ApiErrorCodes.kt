package me.didit.sdk.core.network

import com.google.gson.Gson

/**
 * Stable API error identifiers (`{"code": "..."}`).
 */
object ApiErrorCodes {

    // --- Shared / cross-service ---

    const val INSUFFICIENT_CREDITS = "insufficient_credits"
    const val BIOMETRIC_CONSENT_REQUIRED = "biometric_consent_required"

    // --- KYB company lookup ---

    const val KYB_REGISTRY_COUNTRY_UNSUPPORTED = "kyb_registry_country_unsupported"
    const val KYB_REGISTRY_PROVIDER_UNAVAILABLE = "kyb_registry_provider_unavailable"

    // --- Questionnaire ---

    const val QUESTIONNAIRE_UNAVAILABLE = "session_questionnaire_unavailable"

    // --- Geolocation challenge ---

    const val GEOLOCATION_CHALLENGE_EXPIRED = "geolocation_challenge_expired"

    /**
     * Reused across calls; parse() keeps no state between bodies.
     */
    private val gson = Gson()

    /** Returns the `code` field from a JSON error body when present; otherwise null. */
    fun parse(responseBody: String?): String? {
        if (responseBody == null) return null
        return try {
            @Suppress("UNCHECKED_CAST")
            val json = gson.fromJson(responseBody, Map::class.java) as? Map<String, Any>
            (json?.get("code") as? String)?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }
}
