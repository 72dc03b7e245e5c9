/*
 * Holds the App Check outcome attached to an upload form. asFormParts returns name/value pairs:
 * platform and app id always, plus challenge, token and error only when non-null. It returns
 * nothing when omitted is set.
 */
package me.didit.sdk.core.appcheck

internal data class AppCheckFields(
    val challenge: String?,
    val appId: String,
    val token: String?,
    val error: String?,
    // When true, no app_check_* form fields are sent.
    val omitted: Boolean = false,
) {
    fun asFormParts(): List<Pair<String, String>> {
        if (omitted) return emptyList()
        return listOfNotNull(
            challenge?.let { "app_check_challenge" to it },
            "app_check_platform" to PLATFORM,
            "app_check_app_id" to appId,
            token?.let { "app_check_token" to it },
            error?.let { "app_check_error" to it },
        )
    }

    companion object {
        const val PLATFORM = "android"
        /**
         * These are values for app_check_error, used when no challenge could be fetched or when
         * the provider timed out.
         */
        const val ERROR_CHALLENGE_UNAVAILABLE = "challenge_unavailable"
        const val ERROR_PROVIDER_TIMEOUT = "provider_error:timeout"
    }
}
